// Plain stand-in for MWEngine's sequencer and master bus: the sequencer keeps the tempo, the measures and the
// buffer position, and answers the steps (sixteenth notes) that begin as it plays on; the bus mixes no sound.
package nl.igorski.lib.audio.mwengine

import android.util.Log
import kotlin.math.ceil
import nl.igorski.lib.audio.MWEngine

class SequencerController {
    @Volatile var tempo = 120f
        private set
    private var steps = 16
    @Volatile private var playing = false
    @Volatile private var bufferPosition = 0L

    fun setTempo(tempo: Int, beatAmount: Int, beatUnit: Int) = setTempoNow(tempo.toFloat(), beatAmount, beatUnit)

    fun setTempoNow(tempo: Float, beatAmount: Int, beatUnit: Int) {
        this.tempo = tempo
        Log.d(MWEngine.TAG, "tempo $tempo in $beatAmount/$beatUnit")
    }

    fun updateMeasures(amount: Int, stepsPerMeasure: Int) {
        steps = amount * stepsPerMeasure
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    fun rewind() = setBufferPosition(0)

    fun setBufferPosition(position: Int) {
        bufferPosition = position.toLong()
    }

    internal fun advance(frames: Int, sampleRate: Int): List<Int> {
        if (!playing) return emptyList()
        val framesPerStep = sampleRate * 60.0 / tempo / 4
        val first = ceil(bufferPosition / framesPerStep).toLong()
        bufferPosition += frames
        val end = ceil(bufferPosition / framesPerStep).toLong()
        return (first until end).map { (it % steps).toInt() }
    }
}

open class BaseProcessor

/**
 * The arguments are ignored here, while MWEngine's LPFHPFilter filters audio using this rate and
 * cutoff.
 */
class LPFHPFilter(sampleRate: Int, hpfCutoff: Float, amountOfChannels: Int) : BaseProcessor()

class Limiter : BaseProcessor()

/** The master bus: with no sound to mix, its processors have nothing to work on. */
class ProcessingChain {
    fun addProcessor(processor: BaseProcessor?) {}

    /**
     * This does nothing here, while MWEngine's reset removes the processors added to the chain.
     */
    fun reset() {}
}

class Notifications {
    enum class ids { ERROR_HARDWARE_UNAVAILABLE, SEQUENCER_POSITION_UPDATED, RECORDED_SNIPPET_READY }
}
