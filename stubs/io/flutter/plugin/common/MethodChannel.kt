// Stand-in for Flutter's platform channels (not served here): each channel's handler is kept by the
// messenger, and send() is how the app's Dart side delivers a call to it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // With no handler registered, result is never called, whereas Flutter would report the
        // method as not implemented.
        handlers[channel]?.onMethodCall(call, result)
    }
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
        messenger.handlers[name] = handler
    }
}
