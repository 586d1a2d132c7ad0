/*
 * Drives an MWEngine audio engine that plays sampled synth chords and drums from a 64-step grid of
 * MIDI numbers and volumes. The engine, output, master filter, limiter and two sampled instruments
 * are built once, when returnFromSuspend first calls init. loadSynthSet and loadDrumSet then
 * replace the samples and prebuild pools of SampleEvents per MIDI number in events, while
 * setProgression and setDrumPattern fill sequencerMidiEvents. StateObserver turns sequencer
 * position notifications into main-thread steps: it plays that step's entries through playMidi,
 * reports the step to steppingUpdatedListener and advances fixedStepping. Recording goes to
 * tmp.wav in filesDir, which shareRecording can rename and send through a share chooser.
 */
package com.zenlebex.generator

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import nl.igorski.lib.audio.MWEngine
import nl.igorski.lib.audio.helpers.DevicePropertyCalculator
import nl.igorski.lib.audio.mwengine.JavaUtilities
import nl.igorski.lib.audio.mwengine.LPFHPFilter
import nl.igorski.lib.audio.mwengine.Limiter
import nl.igorski.lib.audio.mwengine.Notifications
import nl.igorski.lib.audio.mwengine.SWIGTYPE_p_AudioBuffer
import nl.igorski.lib.audio.mwengine.SampleEvent
import nl.igorski.lib.audio.mwengine.SampleManager
import nl.igorski.lib.audio.mwengine.SampleUtility
import nl.igorski.lib.audio.mwengine.SampledInstrument
import nl.igorski.lib.audio.mwengine.SequencerController

class PlaybackHandler(val context: Activity) {
    private val OUTPUT_CHANNELS = 2
    private val STEPS_PER_MEASURE = 16

    private var _inited = false
    /**
     * Set in init and reused by StateObserver when it rebuilds the output after a hardware error.
     */
    private var BUFFER_SIZE = 0
    private var SAMPLE_RATE = 0
    internal var _engine: MWEngine? = null
    private var _sequencerController: SequencerController? = null
    private var _synthSampler: SampledInstrument? = null
    private var _drumsSampler: SampledInstrument? = null
    private var _sequencerPlaying = false
    private var _limiter: Limiter? = null
    private var _lpfhpf: LPFHPFilter? = null

    /**
     * Root notes that get their own sample; each root also covers the next three semitones by
     * pitch shifting, and 76 also covers 80 to 83, so together they cover 48 to 83.
     */
    private val sampledMidis = listOf(48, 52, 56, 60, 64, 68, 72, 76)

    /**
     * Time of the last accepted sequencer step, used to drop position notifications that arrive
     * within 40 ms of it.
     */
    internal var lastCallMilis = System.currentTimeMillis()

    companion object {
        const val LOG_TAG = "ZENLEBEX"
    }

    var isPaused: Boolean = true;

    private var recordingName: String = ""

    /**
     * One list per step, holding (MIDI number, volume) pairs; the observer wraps fixedStepping
     * before it reaches 64, so it does not read the final list.
     */
    internal var sequencerMidiEvents = List(64 + 1) { mutableListOf<Pair<Int, Float>>() }
    /**
     * Pools of playable events keyed by MIDI number, shared by synth notes (48 to 83) and drum
     * notes (36 to 46), which do not overlap.
     */
    private val events: MutableMap<Int, MutableList<SampleEvent?>> = mutableMapOf()

    /**
     * Keys are also the sample names and the asset file names inside a drum set folder.
     */
    private val drumsToMidi = mapOf(
        "kick" to 36,
        "snare" to 38,
        "clap" to 39,
        "hihat" to 42,
        "hihat_open" to 46
    )

    /**
     * flushSong runs before the engine is disposed, so events, samplers and samples are released
     * while the engine still exists.
     */
    fun dispose() {
        // Unload native resources
        flushSong()

        _engine?.dispose()

        Log.d(LOG_TAG, "activity destroyed")
    }

    fun setDrumsVolume(volume: Int) {
        // Integer volume is offset by one before the float division, so 0 gives 0.01, 99 gives 1.0
        // and 100 gives 1.01.
        _drumsSampler?.audioChannel?.setVolume((volume + 1) / 100f)
    }

    fun setSynthVolume(volume: Int) {
        _synthSampler?.audioChannel?.setVolume((volume + 1) / 100f)
    }

    /**
     * Runs on the UI thread; unless useProvidedName is set, the last recording (tmp.wav) is first
     * renamed to filename in filesDir, otherwise that file must already exist there. The chooser
     * is started only when some activity can handle the send intent.
     */
    fun shareRecording(filename: String, useProvidedName:Boolean, mimeType: String, title: String) {
        context.runOnUiThread(Runnable {
            val filePath = context.filesDir ?: run {
                Log.v(LOG_TAG, "Can't write to file")
                return@Runnable
            }
            val file = File(filePath.path + "/" + filename)
            if (!useProvidedName) {
                val originFile = File(recordingName)
                originFile.renameTo(file)
            }

            val intent = Intent(Intent.ACTION_SEND)
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "com.zenlebex.fileprovider",
                file
            )
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.setType(mimeType)

            val packageManager: PackageManager = context.packageManager
            if (intent.resolveActivity(packageManager) != null) {
                val chooser: Intent = Intent.createChooser(intent, title)
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }
        })
    }

    fun setRecording(isRecording: Boolean): Unit {
        // Always the same path, so a new recording overwrites tmp.wav unless shareRecording has
        // renamed it.
        recordingName = context.filesDir.path + "/tmp.wav"
        _engine?.setRecordingState(isRecording, recordingName)
    }

    /**
     * Replaces the whole grid, dropping any drum entries, so setDrumPattern must be called
     * afterwards. Each string is split on spaces: the second field is the beat and the third is
     * "substep-volume". Example: "x 2 3-80" in the second map gives step 16 + 8 + 3 = 27 with
     * volume 0.8; the map key is the MIDI number.
     */
    fun setProgression(chordProgression: List<HashMap<Int, List<String>>>) {
        sequencerMidiEvents = List(64 + 1) { mutableListOf<Pair<Int, Float>>() }

        var i = 0
        chordProgression.forEach {
            it.forEach { entry ->
                entry.value.forEach {
                    val split = it.split(' ')
                    val position = split[2].split('-')
                    sequencerMidiEvents[i * STEPS_PER_MEASURE + split[1].toInt() * 4 + position[0].toInt()].add(Pair(entry.key, position[1].toInt() / 100f))
                }
            }

            i++
        }
    }

    /**
     * Resuming also rewinds and restarts the step count at 0; pausing only sets the flag, so the
     * sequencer keeps running while the observer skips steps. Returns true when playback is now
     * on.
     */
    public fun togglePlay(): Boolean {
        isPaused = !isPaused
        if (!isPaused) {
            _engine?.sequencerController?.setPlaying(true)
            _sequencerPlaying = true
            _engine?.sequencerController?.rewind()
            fixedStepping = 0
        }

        return !isPaused
    }

    /**
     * Unlike togglePlay, this neither rewinds nor resets fixedStepping.
     */
    public fun play() {
        isPaused = false
        _sequencerPlaying = true
        _engine?.sequencerController?.setPlaying(true)
    }

    /**
     * Only the flag changes; the sequencer keeps sending notifications, which the observer
     * ignores.
     */
    public fun pause() {
        isPaused = true
    }

    /**
     * Starts the sequencer and resets steps but leaves isPaused as it is, so no steps play until
     * the handler is unpaused.
     */
    public fun rewind() {
        _sequencerPlaying = true
        _engine?.sequencerController?.setPlaying(true)
        fixedStepping = 0

        _engine?.sequencerController?.setBufferPosition(0)
    }

    public fun setTempo(tempo: Int) {
        _sequencerController?.setTempo(tempo, 4, 4)
    }

    /**
     * Grid position advanced once per accepted notification, counted separately from the engine's
     * buffer position.
     */
    var fixedStepping = 0
    /**
     * True while a set is loading; playMidi ignores requests then.
     */
    var isDecoding = false
    /**
     * Receives the step index that has just been played, before it is incremented.
     */
    var steppingUpdatedListener: (Int) -> Unit = {_ -> }
    internal inner class StateObserver : MWEngine.IObserver {

        /**
         * Notification ids are looked up by their ordinal in this array.
         */
        private val _notificationEnums: Array<Notifications.ids> = Notifications.ids.values()
        override fun handleNotification(aNotificationId: Int) {
            when (_notificationEnums.get(aNotificationId)) {
                Notifications.ids.ERROR_HARDWARE_UNAVAILABLE -> {
                    Log.d(LOG_TAG, "ERROR : received Open SL error callback from native layer")
                    // Rebuilds the output with the stored rate and buffer size, as long as the
                    // engine still allows restarts.
                    if (_engine?.canRestartEngine() == true) {
                        _engine?.dispose()
                        _engine?.createOutput(SAMPLE_RATE, BUFFER_SIZE, OUTPUT_CHANNELS)
                        _engine?.start()
                    } else {
                        Log.d(LOG_TAG, "exceeded maximum amount of retries. Cannot continue using audio engine")
                    }
                }
            }
        }

        override fun handleNotification(aNotificationId: Int, aNotificationValue: Int) {
            when (_notificationEnums.get(aNotificationId)) {
                Notifications.ids.SEQUENCER_POSITION_UPDATED -> {
                    // Posted to the main looper, so playMidi and the listener run on the main
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        if (System.currentTimeMillis() - lastCallMilis > 40 && !isPaused) {
                            lastCallMilis = System.currentTimeMillis()
                            sequencerMidiEvents[fixedStepping].forEach {
                                playMidi(it.first, it.second)
                            }

                            steppingUpdatedListener(fixedStepping)

                            fixedStepping++
                            if (fixedStepping == 64) fixedStepping = 0
                        }
                    }
                }
                // The engine is asked to save the snippet whose id came with the notification.
                Notifications.ids.RECORDED_SNIPPET_READY -> {
                    context.runOnUiThread {
                        _engine?.saveRecordedSnippet(aNotificationValue)
                    }
                }
            }
        }
    }

    /**
     * Runs once; later calls return at the guard.
     */
    private fun init() {
        if (_inited) {
            return
        }
        Log.d(LOG_TAG, "initing activity")

        _engine = MWEngine(context.applicationContext, StateObserver())

        BUFFER_SIZE = DevicePropertyCalculator.getRecommendedBufferSize(context.applicationContext)

        // Halves the recommended size until it is at most 256, e.g. 960 becomes 480 and then 240.
        while (BUFFER_SIZE > 256) {
            BUFFER_SIZE /= 2
        }
        SAMPLE_RATE = 44100

        _engine?.createOutput(SAMPLE_RATE, BUFFER_SIZE, OUTPUT_CHANNELS)
        _engine?.setVolume(1.2f)

        // add instruments

        setupInstruments()

        _engine?.start()

        _inited = true
    }

    /**
     * Pairs with returnFromSuspend, which unpauses the engine or runs init on first use.
     */
    fun suspend() {
        _engine?.pause()
    }

    fun returnFromSuspend() {
        if (!_inited) {
            init()
        } else {
            _engine?.unpause()
        }
    }
    /**
     * Four measures of 16 steps make 64 steps, matching the grid. The filter takes the engine's
     * SAMPLE_RATE constant, not the field set in init.
     */
    private fun setupInstruments() {
        _sequencerController = _engine?.sequencerController
        _sequencerController?.setTempoNow(100f, 4, 4)
        _sequencerController?.updateMeasures(4, STEPS_PER_MEASURE)

        // set up master style effects

        val chain = _engine?.masterBusProcessors
        _lpfhpf = LPFHPFilter(MWEngine.SAMPLE_RATE, 80f, OUTPUT_CHANNELS)
        _limiter = Limiter()
        chain?.addProcessor(_lpfhpf)
        chain?.addProcessor(_limiter)

        _synthSampler = SampledInstrument()
        _drumsSampler = SampledInstrument()
    }

    /**
     * Stops and resets the engine and sets isDecoding before deleting the old synth events and
     * samples (48 to 84), then waits 50 ms before touching the instrument.
     */
    fun loadSynthSet(synthSet: String) {
        _sequencerController?.setPlaying(false)
        _sequencerController?.rewind()
        _engine?.pause()
        _engine?.reset()
        isDecoding = true

        Thread.sleep(50)
        _synthSampler?.clearEvents()
        (48..84).forEach {
            events[it]?.forEach {
                it?.delete()
            }

            events[it]?.clear()
            SampleManager.removeSample("piano" + it, true)
        }

        sampledMidis.forEach {
            var buf: SWIGTYPE_p_AudioBuffer? = null
            // Loads again until SampleManager returns the sample.
            while (buf == null) {
                loadSample("piano" + it, "synths/" + synthSet + "/piano" + it + ".ogg")
                buf = SampleManager.getSample("piano" + it)
            }

            (1..6).forEach { _ ->
                createShiftedSynthEvent(buf, it, 0f)
                (1..3).forEach { shift ->
                    createShiftedSynthEvent(buf, it + shift, shift.toFloat())
                }

                if (it == 76) {
                    (80..83).forEach {
                        // Shift is the distance from 76, so 80 is shifted 4 semitones and 83 is
                        // shifted 7.
                        createShiftedSynthEvent(buf, it, (it + 4 - 80).toFloat())
                    }
                }
            }
        }

        try {
            isDecoding = false
            _engine?.unpause()

            // data loaded, start the playback engine from the zero position
            _sequencerController?.setBufferPosition(0)
            // Restarts from position 0 only if playback was on before loading.
            _sequencerController?.setPlaying(_sequencerPlaying)
        } catch (e: Throwable) {
            Log.v(LOG_TAG, "Error occured while restarting the engine")
        }
    }

    private fun createShiftedSynthEvent(sample: SWIGTYPE_p_AudioBuffer?,
                                        midiNum: Int,
                                        shiftInSemitones: Float) {
        val event = SampleEvent(_synthSampler)
        event.sample = sample
        // A shift of 0 uses the sample unchanged; the list for a MIDI number is created the first
        // time it is needed.
        if (shiftInSemitones > 0) {
            SampleUtility.pitchShift(event, shiftInSemitones)
        }
        if (events[midiNum] == null) events[midiNum] = mutableListOf<SampleEvent?>()
        events[midiNum]?.add(event)
    }

    /**
     * Empties the lists without deleting their native events; flushSong deletes them first.
     */
    private fun clearEvents() {
        _synthSampler?.clearEvents()
        _drumsSampler?.clearEvents()
        events.values.forEach { it.clear() }
    }

    /**
     * Same sequence as loadSynthSet, with pools of three events per drum.
     */
    fun loadDrumSet(drumSet: String) {
        _sequencerController?.setPlaying(false)
        _sequencerController?.rewind()
        _engine?.pause()
        _engine?.reset()
        isDecoding = true
        // Short delay after pausing the engine before touching the instruments
        Thread.sleep(50)
        _drumsSampler?.clearEvents()
        // Delete all events using a drum sample before removing the sample itself
        drumsToMidi.values.forEach {
            events[it]?.forEach {
                it?.delete()
            }

            events[it]?.clear()
            // Looks up the sample name from the MIDI number; each number appears only once in the
            // map, so the first match is the drum.
            SampleManager.removeSample(drumsToMidi.keys.first { keyName -> drumsToMidi[keyName] == it }, true)
        }

        drumsToMidi.forEach {
            var buf: SWIGTYPE_p_AudioBuffer? = null
            while (buf == null) {
                loadSample(it.key, "drums/" + drumSet + "/" + it.key + ".ogg")
                buf = SampleManager.getSample(it.key)
            }

            (1..3).forEach { _ ->
                val event = SampleEvent(_drumsSampler)
                event.sample = buf
                if (events[it.value] == null) events[it.value] = mutableListOf<SampleEvent?>()
                events[it.value]?.add(event)
            }
        }

        isDecoding = false
        _engine?.unpause()

        // data loaded, start the playback engine from the zero position
        _sequencerController?.setBufferPosition(0)
        _sequencerController?.setPlaying(_sequencerPlaying)
    }

    /**
     * Appends to the current grid at full volume; positions are "measure beat substep", e.g. "1 2
     * 3" is step 16 + 8 + 3 = 27.
     */
    fun setDrumPattern(pattern: HashMap<String, List<String>>) {
        pattern["kick"]?.forEach { createDrumEvent("kick", it) }
        pattern["snare"]?.forEach { createDrumEvent("snare", it) }
        pattern["clap"]?.forEach { createDrumEvent("clap", it) }
        pattern["hihat"]?.forEach { createDrumEvent("hihat", it) }
        pattern["hihat_open"]?.forEach { createDrumEvent("hihat_open", it) }
    }

    /**
     * Native events are deleted before the lists are cleared and before the samplers they belong
     * to are deleted.
     */
    private fun flushSong() {
        _engine?.pause()
        if (_engine?.masterBusProcessors != null) _engine?.masterBusProcessors?.reset()

        events.values.forEach { it.forEach { it?.delete() } }

        clearEvents()

        events.clear()

        _synthSampler?.delete()
        _drumsSampler?.delete()

        _lpfhpf = null
        _limiter = null
        SampleManager.flushSamples()
    }

    /**
     * Chooses the first pooled event that has not started yet or has played past a third of its
     * length; if every event is earlier than that, the last one is cut off and restarted. Unknown
     * numbers and empty pools are ignored.
     */
    fun playMidi(num: Int, volume: Float) {
        if (isDecoding) return

        events[num]?.let {
            if (it.isNotEmpty()) {
                val firstStoppedEvent =
                    it.find { it!!.playbackPosition == 0 || it.playbackPosition > it.eventLength / 3 }
                if (firstStoppedEvent == null) {
                    it.last()?.stop()
                    it.last()?.volume = volume
                    it.last()?.play()
                } else {
                    firstStoppedEvent.stop()
                    firstStoppedEvent.volume = volume
                    firstStoppedEvent.play()
                }
            }
        }
    }

    private fun createDrumEvent(sampleName: String, position: String) {
        val split = position.split(' ')
        val step = split[0].toInt() * STEPS_PER_MEASURE +
                        split[1].toInt() * 4 +
                        split[2].toInt()

        sequencerMidiEvents[step].add(Pair(drumsToMidi[sampleName]!!, 1f))
    }

    /**
     * Callers then find the sample in SampleManager under sampleName.
     */
    private fun loadSample(sampleName: String, assetName: String) {
        val appContext = context.applicationContext
        val assetManager = appContext.assets
        val cacheDir = appContext.cacheDir
        JavaUtilities.createSampleFromAsset(
            sampleName,
            assetManager,
            cacheDir.absolutePath,
            assetName
        )
    }
}
