/*
 * Checks how MainActivity wires its channels, speaking as Dart through DartSide. After setup, the
 * method channel and both streams answer. An unknown method gets notImplemented. The write
 * permission is requested until Robolectric grants it. Cancel ends each stream and clears its
 * sink.
 */
package com.zenlebex.generator

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelsTest : DartSide() {
    @Test
    fun startRegistersTheMethodChannelAndBothStreams() {
        listen(STEPS)
        listen(PURCHASES)
        // The reply [null] rather than a bare null shows that a handler took the call, since
        // FlutterView answers null on a channel with no handler.
        assertEquals(listOf(null), call("setTempo", mapOf("number" to 90)))
        assertTrue(activity.eventSink != null && activity.purchaseEventSink != null)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertNull(call("noSuchMethod"))
    }

    @Test
    fun writePermissionIsAskedForUntilGranted() {
        assertEquals(listOf(false), call("androidEnsureWritePermissions"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(115, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(listOf(true), call("androidEnsureWritePermissions"))
    }

    @Test
    fun cancelWithNoArgumentsEndsBothStreams() {
        for (stream in listOf(STEPS, PURCHASES)) {
            listen(stream)
            cancel(stream)
            // Exactly one null is expected, the end of the stream, with no event before it.
            assertEquals(listOf(null), streams[stream])
        }
        assertTrue(activity.eventSink == null && activity.purchaseEventSink == null)
    }
}
