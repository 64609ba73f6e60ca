// Stand-in for the registrant that Flutter's build generates (not served here): this app has no plugins
// on its Android side to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
