// Stand-in for Flutter's messenger between Kotlin and Dart. The Dart side sends a method call to
// a channel by name and gets its one answer in a Reply; as in Flutter, a second answer throws.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Sends [method] with [arguments] to [channel]; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The Dart side's view of one call: [kind] is null until an answer comes. */
    class Reply : MethodChannel.Result {
        /** "success", "error" or "notImplemented". */
        var kind: String? = null
            private set
        /** The success value, or the error code. */
        var value: Any? = null
            private set
        var message: String? = null
            private set

        private fun answer(kind: String, value: Any?, message: String?) {
            check(this.kind == null) { "Reply already submitted" }
            this.kind = kind
            this.value = value
            this.message = message
        }

        override fun success(result: Any?) = answer("success", result, null)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer("error", errorCode, errorMessage)
        override fun notImplemented() = answer("notImplemented", null, null)

        override fun toString() = when (kind) {
            null -> "no answer"
            "error" -> "error $value: $message"
            "success" -> "success $value"
            else -> "notImplemented"
        }
    }
}
