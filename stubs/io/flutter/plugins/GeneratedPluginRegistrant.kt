// Plain stand-in for the file that the Flutter tool writes from the app's plugins; none are known here.
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

object GeneratedPluginRegistrant {
    fun registerWith(registry: PluginRegistry) {}
}
