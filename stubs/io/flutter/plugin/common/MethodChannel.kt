// Plain stand-in for Flutter's method channel: hands the Dart side's calls to its handler and the replies back.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Has no error(), whereas Flutter's Result also sends errors to Dart.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMessageHandler(name) { call, reply ->
            handler.onMethodCall(call, object : Result {
                override fun success(result: Any?) = reply(listOf(result))
                override fun notImplemented() = reply(null)
            })
        }
    }
}
