// Stand-in for Flutter's engine (not served here): it only holds the messenger through which the app's
// Dart side calls the platform channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's engine needs a Context; this one takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
