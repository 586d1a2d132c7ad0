// Plain stand-in for MWEngine's sample store: a buffer holds its key and its length in frames, read from the Ogg
// file's last page; the stand-in mixes no sound, so nothing is decoded.
package nl.igorski.lib.audio.mwengine

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import nl.igorski.lib.audio.MWEngine

class SWIGTYPE_p_AudioBuffer(val key: String, val length: Int)

object SampleManager {
    internal val samples = ConcurrentHashMap<String, SWIGTYPE_p_AudioBuffer>()

    fun getSample(key: String): SWIGTYPE_p_AudioBuffer? = samples[key]

    fun removeSample(key: String, free: Boolean) {
        samples.remove(key)
    }

    fun flushSamples() = samples.clear()
}

object JavaUtilities {
    /** Registers the asset at [assetPath] under [key]; a missing asset registers nothing, as the engine does. */
    fun createSampleFromAsset(key: String, assets: AssetManager, cacheDir: String, assetPath: String): Boolean {
        val data = try {
            assets.open(assetPath).use { it.readBytes() }
        } catch (e: IOException) {
            Log.w(MWEngine.TAG, "no asset $assetPath")
            return false
        }
        val lastPage = String(data, Charsets.ISO_8859_1).lastIndexOf("OggS")
        // Reads only the length: the granule position, 8 bytes at offset 6 of the last OggS page,
        // which for Vorbis counts frames. MWEngine decodes the audio itself.
        val frames = if (lastPage < 0) 0 else ByteBuffer.wrap(data, lastPage + 6, 8).order(ByteOrder.LITTLE_ENDIAN).long
        SampleManager.samples[key] = SWIGTYPE_p_AudioBuffer(key, frames.toInt())
        return true
    }
}

object SampleUtility {
    fun pitchShift(event: SampleEvent, shiftInSemitones: Float) {
        event.pitchShift = shiftInSemitones
    }
}
