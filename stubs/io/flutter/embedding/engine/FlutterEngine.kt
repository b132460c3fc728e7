// Stand-in for Flutter's engine, which no registry here serves: an engine is only the messenger that
// its channels share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    /**
     * Creating it starts no native engine, unlike Flutter's FlutterEngine.
     */
    val dartExecutor = DartExecutor()
}

class DartExecutor : BinaryMessenger() {
    val binaryMessenger: BinaryMessenger get() = this
}
