// Plain stand-in for the MWEngine audio engine, a native engine that no registry serves. It mixes no sound: its
// render thread moves time on for the playing events, the sequencer and the recording, and tells the observer.
package nl.igorski.lib.audio

import android.content.Context
import android.util.Log
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import nl.igorski.lib.audio.mwengine.Notifications
import nl.igorski.lib.audio.mwengine.ProcessingChain
import nl.igorski.lib.audio.mwengine.SampleEvent
import nl.igorski.lib.audio.mwengine.SequencerController

class MWEngine(context: Context, private val observer: IObserver) {
    interface IObserver {
        fun handleNotification(aNotificationId: Int)
        fun handleNotification(aNotificationId: Int, aNotificationValue: Int)
    }

    companion object {
        const val TAG = "MWEngine"
        var SAMPLE_RATE = 44100
            private set
        private const val MAX_RESTARTS = 3
    }

    val sequencerController = SequencerController()
    val masterBusProcessors = ProcessingChain()
    private var outputChannels = 2
    private var renderThread: Thread? = null
    @Volatile private var running = false
    private var restarts = 0
    private var recording: RandomAccessFile? = null
    private var recordedFrames = 0L
    private var savedFrames = 0L
    private var snippets = 0
    private val snippetEnds = HashMap<Int, Long>()

    fun createOutput(sampleRate: Int, bufferSize: Int, outputChannels: Int) {
        SAMPLE_RATE = sampleRate
        this.outputChannels = outputChannels
        Log.d(TAG, "output: $sampleRate Hz, $bufferSize frames a buffer, $outputChannels channels")
    }

    fun start() {
        running = true
        if (renderThread == null) renderThread = thread(isDaemon = true, name = TAG) { render() }
        Log.d(TAG, "started")
    }

    fun pause() {
        running = false
        Log.d(TAG, "paused")
    }

    fun unpause() {
        running = true
        Log.d(TAG, "unpaused")
    }

    /** Stops every playing event and rewinds the sequencer. */
    fun reset() {
        SampleEvent.stopAll()
        sequencerController.rewind()
    }

    /**
     * Only logs, whereas MWEngine sets its output volume.
     */
    fun setVolume(volume: Float) {
        Log.d(TAG, "volume $volume")
    }

    fun dispose() {
        running = false
        renderThread?.interrupt()
        renderThread = null
        Log.d(TAG, "disposed")
    }

    fun canRestartEngine() = ++restarts <= MAX_RESTARTS

    /** Starts writing a WAV file at [outputFile], or closes it with its header for the length recorded. */
    @Synchronized
    fun setRecordingState(record: Boolean, outputFile: String) {
        recording?.run {
            saveUpTo(recordedFrames)
            seek(0)
            write(wavHeader(recordedFrames))
            close()
        }
        recording = null
        if (record) {
            recording = RandomAccessFile(outputFile, "rw").apply { setLength(0); write(wavHeader(0)) }
            recordedFrames = 0
            savedFrames = 0
            snippets = 0
            snippetEnds.clear()
        }
    }

    @Synchronized
    fun saveRecordedSnippet(snippetId: Int) {
        snippetEnds.remove(snippetId)?.let { saveUpTo(it) }
    }

    private fun saveUpTo(frames: Long) {
        val file = recording ?: return
        if (frames <= savedFrames) return
        // Writes zeros, 2 bytes a channel for each frame, so the WAV holds silence of the recorded
        // length; MWEngine writes the rendered output.
        file.write(ByteArray(((frames - savedFrames) * outputChannels * 2).toInt()))
        savedFrames = frames
    }

    private fun wavHeader(frames: Long): ByteArray {
        val dataSize = (frames * outputChannels * 2).toInt()
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(outputChannels.toShort()).putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * outputChannels * 2).putShort((outputChannels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataSize).array()
    }

    private fun render() {
        var last = System.nanoTime()
        try {
            while (true) {
                Thread.sleep(5)
                // Frames follow the wall clock rather than an audio output. For example, 5 ms at
                // 44100 Hz gives 220 frames, and last moves on by only those frames' time, so the
                // spare half frame carries over.
                val frames = ((System.nanoTime() - last) * SAMPLE_RATE / 1_000_000_000L).toInt()
                last += frames * 1_000_000_000L / SAMPLE_RATE
                if (running) renderFrames(frames)
            }
        } catch (e: InterruptedException) {
        }
    }

    @Synchronized
    private fun renderFrames(frames: Int) {
        SampleEvent.advanceAll(frames)
        sequencerController.advance(frames, SAMPLE_RATE).forEach {
            observer.handleNotification(Notifications.ids.SEQUENCER_POSITION_UPDATED.ordinal, it)
        }
        if (recording == null) return
        val snippetFrames = SAMPLE_RATE / 4
        val before = recordedFrames / snippetFrames
        recordedFrames += frames
        if (recordedFrames / snippetFrames > before) {
            snippetEnds[++snippets] = recordedFrames
            observer.handleNotification(Notifications.ids.RECORDED_SNIPPET_READY.ordinal, snippets)
        }
    }
}
