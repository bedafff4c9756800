/*
 * Stands in for the device's audio encoder behind MediaRecorder: Robolectric's MediaRecorder
 * writes no file, so on stop this writes SIZE bytes to the output file, as a device would have
 * written the take. Installed by tests through @Config(shadows = [WritingMediaRecorder::class]).
 */
package com.ralmeria.leahcim

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(SIZE))
    }

    companion object { const val SIZE = 12_400 }
}
