// Plain stand-in for Flutter's view: only the binary messenger between the Dart side and the app's channels.
package io.flutter.view

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class FlutterView : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler) {
        handlers[channel] = handler
    }

    /** What the Dart side sends: the channel's handler answers through [reply]; a channel with none answers null. */
    fun send(channel: String, message: MethodCall, reply: (Any?) -> Unit) {
        // Runs the handler at once on the caller's thread, whereas Flutter posts to the platform
        // thread.
        handlers[channel]?.onMessage(message, reply) ?: reply(null)
    }
}
