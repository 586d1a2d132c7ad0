// Plain stand-in for MWEngine's device helper: the output buffer size that the device recommends.
package nl.igorski.lib.audio.helpers

import android.content.Context
import android.media.AudioManager

object DevicePropertyCalculator {
    fun getRecommendedBufferSize(context: Context): Int =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull() ?: 512
}
