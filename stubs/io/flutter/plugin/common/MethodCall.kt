// Plain stand-in for Flutter's method call: its name and its arguments, a map when there are named ones.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Flutter's also reads JSONObject arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
