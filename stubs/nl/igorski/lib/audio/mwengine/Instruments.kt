// Plain stand-in for MWEngine's sampled instruments and their events: a playing event's position moves on while
// the engine runs, up to the event's length, and each play is logged. As in the engine, a deleted event is gone.
package nl.igorski.lib.audio.mwengine

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import nl.igorski.lib.audio.MWEngine

class AudioChannel {
    internal var level = 1f

    fun setVolume(volume: Float) {
        // Only read by the play log line, whereas MWEngine applies it to the channel's mix.
        level = volume
    }
}

class SampledInstrument {
    val audioChannel = AudioChannel()
    internal val events = CopyOnWriteArrayList<SampleEvent>()

    fun clearEvents() {
        events.forEach { it.stop() }
        events.clear()
    }

    fun delete() = clearEvents()
}

class SampleEvent(private val instrument: SampledInstrument?) {
    companion object {
        private val playing = ConcurrentHashMap.newKeySet<SampleEvent>()

        internal fun advanceAll(frames: Int) = playing.forEach { event ->
            event.playbackPosition = minOf(event.playbackPosition + frames, event.eventLength)
            if (event.playbackPosition == event.eventLength) event.stop()
        }

        internal fun stopAll() = playing.clear()
    }

    var sample: SWIGTYPE_p_AudioBuffer? = null
    /**
     * Likewise only logged, whereas MWEngine scales the event's output by it.
     */
    var volume = 1f
    internal var pitchShift = 0f
    @Volatile var playbackPosition = 0
        private set
    val eventLength get() = sample?.length ?: 0
    private var deleted = false

    init {
        instrument?.events?.add(this)
    }

    fun play() {
        check(!deleted) { "a deleted event can't play" }
        playbackPosition = 0
        playing.add(this)
        Log.d(MWEngine.TAG, "play ${sample?.key} shifted $pitchShift at volume $volume, channel volume ${instrument?.audioChannel?.level}")
    }

    fun stop() {
        playing.remove(this)
    }

    fun delete() {
        deleted = true
        stop()
        instrument?.events?.remove(this)
    }
}
