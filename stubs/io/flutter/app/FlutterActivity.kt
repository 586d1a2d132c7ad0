// Plain stand-in for Flutter's embedding, which is not served here: an Activity with its FlutterView, and the
// registry that GeneratedPluginRegistrant takes. No engine, no codec, no drawing.
package io.flutter.app

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterView

open class FlutterActivity : Activity(), PluginRegistry {
    /**
     * Built with the activity and never shown, whereas Flutter's is made in onCreate.
     */
    val flutterView = FlutterView()
}
