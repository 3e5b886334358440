// Stand-in for the Flutter embedding (io.flutter), which no registry here serves: method channels
// with no Dart behind them. The messenger keeps each channel's handler under its name, delivers what
// the Dart side would send, and records what native code sends to Dart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    fun hasArgument(key: String): Boolean = (arguments as? Map<*, *>)?.containsKey(key) ?: false
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(BinaryMessenger.Message(name, method, arguments))
    }
}

class BinaryMessenger {
    data class Message(val channel: String, val method: String, val arguments: Any?)

    /** What Dart got back for one call; answered stays false while no reply came. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() = error("notImplemented", null, null)

        override fun toString() = when {
            !answered -> "no reply"
            errorCode != null -> "error $errorCode"
            else -> "success $value"
        }
    }

    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Message>()

    /** Delivers a call as the Dart side sends it on the named channel. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
