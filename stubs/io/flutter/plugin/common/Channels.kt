// Stand-in for Flutter's engine, which no registry here serves: the platform channels that the bridge
// uses, without Flutter's byte codec. The messenger holds the handlers that the channels register, and
// the Dart side (the example, the tests) calls them in-process on the main thread, as Flutter does.
package io.flutter.plugin.common

open class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Stores the handler for in-process calls; Flutter's channel instead wraps it to decode
        // messages with the channel's codec.
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
