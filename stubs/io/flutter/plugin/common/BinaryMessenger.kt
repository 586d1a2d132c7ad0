// Plain stand-in for Flutter's messenger. With no codec, messages pass as objects: a method call's reply is a
// one-element list holding its result, or null where it is not implemented; a stream's listener gets a one-element
// list for each event and null at the end of the stream.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: MethodCall, reply: (Any?) -> Unit)
    }

    /**
     * Takes no null, whereas Flutter's accepts null to remove a channel's handler.
     */
    fun setMessageHandler(channel: String, handler: MessageHandler)
}

/** Plain stand-in: what GeneratedPluginRegistrant registers plugins with. */
interface PluginRegistry
