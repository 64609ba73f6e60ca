// Stand-in for Flutter's embedding (not served here): the activity that hosts the Flutter engine, which
// draws the app's screens. It makes the engine and lets the app configure it; no Dart code runs.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    val context: Context
        get() = this

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike in Flutter, flutterEngine still reads null while configureFlutterEngine runs.
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
