/*
 * Checks the audio side of MainActivity through the MWEngine classes, which log each lifecycle
 * step and each note played. The tests cover the engine lifecycle, loading the synth and drum
 * sets, how notes map to samples, volumes and tempo, the step sequencer and its stream, and
 * recording and sharing a WAV. Tests that need time to pass idle on the real clock, because the
 * render thread advances by wall time.
 */
package com.zenlebex.generator

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import nl.igorski.lib.audio.mwengine.SampleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : DartSide() {
    private fun loadSets() {
        assertEquals(listOf(null), call("setSynthSet", mapOf("synthSet" to "sine")))
        assertEquals(listOf(null), call("setDrumSet", mapOf("drumSet" to "noise")))
    }

    /**
     * Keeps only note starts, the lines SampleEvent.play writes; lifecycle lines such as started
     * are dropped.
     */
    private fun plays() = logs("MWEngine").filter { it.startsWith("play ") }

    /**
     * Unwraps each event, a one-element list, to the step number it carries.
     */
    private fun steps() = streams.getValue(STEPS).map { (it as List<*>)[0] }

    @Test
    fun engineFollowsTheWindowFocusAndIsDisposedOnDestroy() {
        controller.windowFocusChanged(false).windowFocusChanged(true).pause().stop().destroy()
        val lifecycle = listOf("started", "paused", "unpaused", "disposed")
        // Expected order: started once from setup, then paused and unpaused from losing and
        // regaining focus, then one more paused and disposed as the activity goes down.
        assertEquals(listOf("started", "paused", "unpaused", "paused", "disposed"), logs("MWEngine").filter { it in lifecycle })
    }

    @Test
    fun setsLoadAndReplaceTheirSamplesAndEvents() {
        loadSets()
        val piano = SampleManager.getSample("piano76")!!
        loadSets()
        assertNotSame(piano, SampleManager.getSample("piano76"))
        call("playMidi", mapOf("number" to 76))
        call("playMidi", mapOf("number" to 36))
        // There is one play for each call after the reload, so the first load's events were
        // replaced and not added to.
        assertEquals(2, plays().size)
    }

    @Test
    fun playMidiPlaysSampledShiftedAndDrumNotes() {
        loadSets()
        for (number in listOf(48, 49, 83, 36)) call("playMidi", mapOf("number" to number))
        // Each note plays a piano sample pitched up by the gap: 49 plays piano48 shifted 1, and 83
        // plays piano76 shifted 7 (83 − 76). Note 36 sounds the drum set's kick unshifted.
        assertEquals(listOf("piano48 shifted 0.0", "piano48 shifted 1.0", "piano76 shifted 7.0", "kick shifted 0.0"),
            plays().map { it.substringAfter("play ").substringBefore(" at") })
    }

    @Test
    fun volumesAndTempoReachTheEngine() {
        loadSets()
        call("setSynthVolume", mapOf("number" to 49))
        call("setDrumsVolume", mapOf("number" to 19))
        call("setTempo", mapOf("number" to 130))
        call("playMidi", mapOf("number" to 60))
        call("playMidi", mapOf("number" to 38))
        // The synth channel, heard on note 60, is expected at 0.5 after volume 49. The drum
        // channel, heard on note 38, is expected at 0.2 after volume 19.
        assertEquals(listOf("channel volume 0.5", "channel volume 0.2"), plays().map { it.substringAfter(", ") })
        assertEquals(130f, activity.handler._engine!!.sequencerController.tempo)
    }

    @Test
    fun gridPlaysItsNotesAndDrumsWhileTheStreamSendsSteps() {
        loadSets()
        listen(STEPS)
        call("setTempo", mapOf("number" to 240))
        call("setProgression", mapOf("keys" to listOf(hashMapOf(64 to listOf("x 0 3-50")))))
        call("setDrums", mapOf("drumPattern" to hashMapOf("snare" to listOf("0 1 1"))))
        call("togglePlay")
        idle(5000) { steps().size >= 6 }
        assertEquals(listOf(0, 1, 2, 3, 4, 5), steps().take(6))
        // One note and one snare are expected within those six steps; substringBefore(",") drops
        // the channel volume from each line.
        assertEquals(listOf("play piano64 shifted 0.0 at volume 0.5", "play snare shifted 0.0 at volume 1.0"),
            plays().map { it.substringBefore(",") })
    }

    @Test
    fun togglePlayPauseAndResetMoveTheSteps() {
        loadSets()
        listen(STEPS)
        call("setTempo", mapOf("number" to 240))
        // togglePlay answers the playing state it leaves behind: true here, then false below.
        assertEquals(listOf(true), call("togglePlay"))
        idle(5000) { steps().size >= 3 }
        assertEquals(listOf(false), call("togglePlay"))
        val stepped = steps().size
        idle(300)
        // No new step in 300 ms shows that the sequencer stopped, and not only the stream.
        assertEquals(stepped, steps().size)

        call("resetSequencerPosition")
        call("play")
        idle(5000) { steps().size > stepped }
        assertEquals(0, steps()[stepped])
        call("pause")
        val paused = steps().size
        idle(300)
        assertEquals(paused, steps().size)
    }

    @Test
    fun recordingWritesAWavOfTheRecordedLength() {
        val started = System.nanoTime()
        assertEquals(listOf(true), call("setRecording", mapOf("isRecording" to true)))
        idle(700)
        assertEquals(listOf(false), call("setRecording", mapOf("isRecording" to false)))
        val seconds = (System.nanoTime() - started) / 1e9
        val wav = ByteBuffer.wrap(File(activity.filesDir, "tmp.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav.array(), 0, 4))
        // These are fields of the standard 44-byte WAV header: channels at 22, sample rate at 24,
        // and data size at 40, which must equal everything after the header.
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(44100, wav.getInt(24))
        assertEquals(wav.capacity() - 44, wav.getInt(40))
        // Data size, divided by 4 bytes a frame (2 channels × 16 bits) and then by 44100 Hz, gives
        // the length. For example, 0.7 s is 30870 frames, or 123480 bytes, and must match the
        // measured time within 0.1 s.
        assertEquals(seconds, wav.getInt(40) / 4 / 44100.0, 0.1)
    }

    @Test
    fun shareRecordingOffersTheRenamedFileToAnAppThatTakesIt() {
        val share = mapOf("recordingName" to "take.wav", "useProvidedName" to false, "mimeType" to "audio/wav", "title" to "Share")
        call("setRecording", mapOf("isRecording" to true))
        call("setRecording", mapOf("isRecording" to false))
        call("shareRecording", share)
        // With no app taking an ACTION_SEND of audio/wav, no chooser is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        val sender = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Send" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("audio/wav"), sender)
        // useProvidedName true is expected to rename tmp.wav to recordingName before sharing.
        call("shareRecording", share + ("useProvidedName" to true))
        assertTrue(File(activity.filesDir, "take.wav").exists())
        assertFalse(File(activity.filesDir, "tmp.wav").exists())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/wav", sent.type)
        // The chooser wraps an ACTION_SEND whose stream is a content URI for the renamed file.
        assertEquals(Uri.parse("content://com.zenlebex.fileprovider/files/take.wav"), sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
