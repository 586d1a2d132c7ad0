/*
 * Drives MainActivity from a script for runs by hand, printing instead of asserting. It listens on
 * both streams before the first call, so no early event is lost. It cancels both streams after the
 * last line.
 */
package com.zenlebex.generator

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/**
 * The start: plays the Dart side from the calls file that -Dcalls names, a line a call ("method {json arguments}",
 * or "wait MILLIS" to let time pass), and prints every reply, event and log line as it comes. Object keys that are
 * whole numbers arrive as Ints, as a Dart Map<int, …> does.
 */
class StartExample : DartSide() {
    init {
        // Captured log lines go straight to standard output, so they print between the replies
        // that caused them.
        ShadowLog.stream = System.out
    }

    override fun received(stream: String, event: Any?) = println("event on $stream: " + (event ?: "endOfStream"))

    /**
     * Works recursively: {"64": [1, null]} becomes a HashMap of 64 → listOf(1, null), with
     * JSONObject.NULL turned into null.
     */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> HashMap<Any, Any?>().apply { json.keys().forEach { put(it.toIntOrNull() ?: it, plain(json.get(it))) } }
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    @Test
    fun run() {
        listen(STEPS)
        listen(PURCHASES)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val method = line.substringBefore(' ')
            // A line with no space gives empty arguments, and so a call with a null map.
            val arguments = line.substringAfter(' ', "")
            println("> $line")
            if (method == "wait") {
                idle(arguments.toLong())
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val reply = call(method, plain(arguments.ifEmpty { null }?.let(::JSONObject)) as Map<String, Any?>?, 1000)
            println("reply to $method: " + when (reply) { NO_REPLY -> "none"; null -> "notImplemented"; else -> (reply as List<*>)[0] })
        }
        cancel(STEPS)
        cancel(PURCHASES)
    }
}
