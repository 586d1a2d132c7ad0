/*
 * Base for the Robolectric tests, acting as the Dart side. Before each test it runs setup()
 * (create, start, resume and visible) and then gives the window focus. After the test it takes the
 * activity down unless the test already has. Calls and stream requests go through the activity's
 * FlutterView on the three channel names. An answer may come later, so call turns the main looper
 * by hand until one arrives. Stream events are both kept in streams and handed to received.
 */
package com.zenlebex.generator

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Plays the Dart side: launches MainActivity as Android does and talks to it through its channels. */
@RunWith(RobolectricTestRunner::class)
abstract class DartSide {
    companion object {
        const val METHODS = "com.example.zenlebex_flutter"
        const val STEPS = "com.example.zenlebex_flutter/stream"
        const val PURCHASES = "com.example.zenlebex_flutter/purchase"
        /**
         * A fresh object, compared by identity, so no real reply, null included, can be taken for
         * it.
         */
        val NO_REPLY = Any()
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    /** What each stream sent: a one-element list an event, null at its end. */
    val streams = HashMap<String, MutableList<Any?>>()

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    }

    @After
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** Sends a call and waits for its reply: a one-element list, null where not implemented, else NO_REPLY. */
    fun call(method: String, arguments: Map<String, Any?>? = null, waitMillis: Long = 5000): Any? {
        var reply: Any? = NO_REPLY
        activity.flutterView.send(METHODS, MethodCall(method, arguments)) { reply = it }
        idle(waitMillis) { reply !== NO_REPLY }
        return reply
    }

    fun listen(stream: String, arguments: Any? = null) {
        val sent = streams.getOrPut(stream) { mutableListOf() }
        // Every listen on the same stream shares one list, so a second listen adds to the record
        // of the first.
        activity.flutterView.send(stream, MethodCall("listen", arguments)) { sent.add(it); received(stream, it) }
    }

    open fun received(stream: String, event: Any?) {}

    fun cancel(stream: String) = activity.flutterView.send(stream, MethodCall("cancel", null)) {}

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Runs the main looper, while time passes, until [done] or for [millis]. */
    fun idle(millis: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        // Sleeps between turns because MWEngine's render thread moves on by the real clock; idling
        // alone would let no audio time pass.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last turn runs whatever was posted after done() became true or the time ran out.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
