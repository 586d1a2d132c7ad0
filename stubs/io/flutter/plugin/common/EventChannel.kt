// Plain stand-in for Flutter's event channel: the Dart side sends "listen" and "cancel" with their arguments, and
// each event reaches the reply of its "listen".
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        // Any method but listen runs onCancel, whereas Flutter's answers listen and cancel and
        // rejects other methods.
        messenger.setMessageHandler(name) { call, reply ->
            if (call.method == "listen") handler.onListen(call.arguments, object : EventSink {
                override fun success(event: Any?) = reply(listOf(event))
                override fun endOfStream() = reply(null)
            }) else handler.onCancel(call.arguments)
        }
    }
}
