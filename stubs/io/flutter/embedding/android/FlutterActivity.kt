// Stand-in for the Flutter embedding (io.flutter), which no registry here serves: not Flutter itself,
// only the members that this project calls. Like the real one, it makes an engine in onCreate and
// hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    val context: Context get() = this

    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
