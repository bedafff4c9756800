/*
 * Records push-to-talk audio from the microphone and returns it as a WAV byte array. start sets
 * the running flag and spawns a thread running captureLoop, which reads 100 ms frames from
 * AudioRecord into the shared pcm buffer and updates level after each frame. stopAndGetWav clears
 * the flag, waits up to one second for that thread, then copies the buffer and wraps it with a
 * RIFF header. The buffer is used by both the caller's thread and the capture thread, so every
 * access goes through synchronized(pcm). A second start while a capture is running is ignored.
 * onPress ties this to the chat's hold-to-talk button: hold records, release transcribes and sends.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Local push-to-talk capture.
 *
 * The mic is held open on a background thread only while a push-to-talk gesture is in progress.
 * Audio is 16 kHz mono 16-bit PCM. A live input [level] drives the waveform and [recording]
 * drives the mic indicator.
 *
 * Caller MUST ensure RECORD_AUDIO is granted before [start]. If the mic cannot be opened,
 * [recording] goes back to false; [stopAndGetWav] returns null for a capture under 300 ms.
 */
class PttRecorder {
    /**
     * Holds the raw little-endian 16-bit samples of the current capture; it is reset on each start
     * and read as a whole only in stopAndGetWav.
     */
    private val pcm = ByteArrayOutputStream()

    private var thread: Thread? = null
    /**
     * Volatile so the capture thread sees the false written by stopAndGetWav and leaves both of
     * its read loops.
     */
    @Volatile
    private var running = false

    /**
     * Normalized 0..1 input level of the latest frame, written from the capture thread and set
     * back to 0 whenever capture stops.
     */
    var level by mutableFloatStateOf(0f)
        private set
    /** True while the mic is open and capturing. */
    var recording by mutableStateOf(false)
        private set

    /** Opens the microphone and begins capturing on a background thread. */
    fun start() {
        if (running) return
        running = true
        recording = true
        // Clearing under the lock drops the previous utterance before the new thread starts
        // writing.
        synchronized(pcm) { pcm.reset() }
        thread = Thread { captureLoop() }.also { it.start() }
    }

    /** Stops capturing and returns the utterance as a 16-bit mono WAV byte array. */
    fun stopAndGetWav(): ByteArray? {
        running = false
        recording = false
        level = 0f
        thread?.join(1000) // bounded wait so the caller is never blocked indefinitely
        thread = null
        // The copy is taken after the join, so it includes the final partial frame if the thread
        // ended within the wait.
        val data = synchronized(pcm) { pcm.toByteArray() }
        // Drop an essentially empty capture (under 300 ms, e.g. a stray tap).
        if (data.size < FRAME_BYTES * 3) return null
        // The cut-off is FRAME_BYTES * 3 = 9600 bytes, which is 4800 samples or 300 ms; anything
        // longer gets a 44-byte header prepended.
        return wrapWav(data)
    }

    /**
     * Push-to-talk gesture for the chat's mic button: pressing starts capture (or asks for the mic
     * permission and does nothing else), the level is mirrored into [voice] while held, and on
     * release the take is transcribed and sent like typed text.
     */
    suspend fun onPress(
        pointerScope: PointerInputScope,
        micPermission: (() -> Unit) -> Unit,
        vm: ChatViewModel,
        voice: VoiceEngine,
        context: Context,
        scope: CoroutineScope,
        notifPermission: (() -> Unit) -> Unit,
    ) = pointerScope.detectTapGestures(onPress = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            micPermission {}
            return@detectTapGestures
        }
        start()
        voice.isListening = true
        val meter = scope.launch { while (recording) { voice.level = level; delay(50) } }
        tryAwaitRelease()
        meter.cancel()
        val wav = stopAndGetWav()
        voice.isListening = false
        voice.level = 0f
        if (wav != null) scope.launch {
            val text = try {
                vm.ground.transcribeAudio(wav)
            } catch (e: Exception) {
                vm.messages.add(ChatMessage(sender = Sender.SYSTEM, text = "Transcription failed: ${e.message}"))
                ""
            }
            if (text.isNotBlank()) leahcimAppHandleSend(vm, notifPermission, voice, context, text, emptyList())
        }
    })

    private fun captureLoop() {
        // A non-positive result means the device rejects this rate and format, so capture ends
        // before any AudioRecord is created and the indicator turns off.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBuf <= 0) {
            recording = false
            return
        }
        // The buffer holds at least four frames (12800 bytes, 400 ms), so the reader can fall
        // briefly behind without losing audio; a larger platform minimum takes precedence.
        val bufBytes = max(minBuf, FRAME_BYTES * 4)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, bufBytes)
        } catch (e: Exception) {
            recording = false
            return
        }

        // Construction can return without a usable mic, so an uninitialized record is released at
        // once and the indicator is turned off.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            recording = false
            return
        }

        val frame = ByteArray(FRAME_BYTES)
        try {
            record.startRecording()
            while (running) {
                // Fill a full frame so the level meter has a stable cadence. A failed read or a stop
                // mid-frame keeps the partial frame and ends the capture.
                var off = 0
                var broke = false
                while (off < frame.size) {
                    if (!running) {
                        broke = true
                        break
                    }
                    // read may return fewer bytes than requested, so off advances until the frame
                    // is full; 0 or a negative error code ends the capture.
                    val n = record.read(frame, off, frame.size - off)
                    if (n <= 0) {
                        broke = true
                        break
                    }
                    off += n
                }

                // A partial frame from a stop or a failed read is still stored, so the tail of the
                // utterance is kept and metered before the loop exits.
                if (off > 0) {
                    synchronized(pcm) { pcm.write(frame, 0, off) }

                    // Level of the frame just read, for the waveform.
                    level = (rms16(frame, off) / LEVEL_FULL_SCALE).coerceIn(0f, 1f)
                }
                if (broke) break
            }
        } catch (_: Exception) {
            // A capture error ends the recording with whatever was read so far.
        } finally {
            // stop can throw if recording never started, so it is guarded on its own to make sure
            // release still runs.
            try { record.stop() } catch (_: Exception) {}
            record.release()
            level = 0f
            recording = false
        }
    }

    /** Approximate RMS of 16-bit little-endian PCM. */
    private fun rms16(bytes: ByteArray, len: Int): Float {
        var sum = 0.0
        val n = len / 2
        for (i in 0 until n) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so bytes 0x00,
            // 0xFF combine to -256.
            val lo = bytes[i * 2].toInt() and 0xff
            val hi = bytes[i * 2 + 1].toInt()
            val s = (hi shl 8) or lo
            sum += (s * s)
        }
        // A length under two bytes holds no complete sample; returning 0 avoids dividing by zero.
        if (n == 0) return 0f
        // The sum divided by the sample count is the mean square; samples 3000 and -3000 give
        // sqrt(9,000,000) = 3000, which is a full-height level of 1.0, while an RMS of 1500 gives
        // 0.5.
        return sqrt(sum / n).toFloat()
    }

    /** Wraps raw 16-bit mono 16 kHz PCM in a minimal RIFF/WAVE header. */
    private fun wrapWav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(pcm.size + 44)
        val byteRate = SAMPLE_RATE * 2
        val dataLen = pcm.size
        // The RIFF length counts everything after its own 8-byte header: 36 bytes for "WAVE", the
        // fmt chunk and the data header, plus the samples.
        val riffLen = dataLen + 36
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun le32(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff); out.write(v shr 16 and 0xff); out.write(v shr 24 and 0xff) }
        fun le16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        ascii("RIFF"); le32(riffLen); ascii("WAVE")
        // The fmt chunk has a 16-byte body: format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000,
        // block align 2, 16 bits per sample.
        ascii("fmt "); le32(16); le16(1); le16(1); le32(SAMPLE_RATE); le32(byteRate); le16(2); le16(16)
        ascii("data"); le32(dataLen)
        out.write(pcm)
        return out.toByteArray()
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_SAMPLES = 1600 // 100 ms @ 16 kHz
        /**
         * 3200 bytes per 100 ms frame.
         */
        const val FRAME_BYTES = FRAME_SAMPLES * 2
        // RMS value that maps to a full-height level meter.
        const val LEVEL_FULL_SCALE = 3000f
    }
}
