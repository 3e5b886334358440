// Stand-in for the Flutter embedding (io.flutter), which no registry here serves: an engine with no
// Dart VM, whose messenger is where the start and the tests play the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
