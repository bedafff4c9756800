/*
 * Speaks replies aloud: WAV audio from the server is played through an AudioTrack fed by a writer
 * thread, anything else goes to the device's TextToSpeech. The speaking flag is Compose state,
 * written only on the main thread, and each change is passed to onSpeaking. Every speak or stop
 * bumps a turn counter, so completions of an older utterance are ignored. level and isListening
 * are set by the push-to-talk recorder so the chat's visualizer can follow the mic.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VoiceEngine(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false
    /** Text asked for before TextToSpeech finished starting; spoken once it reports SUCCESS. */
    private var pending: String? = null
    @Volatile private var turn = 0
    @Volatile private var track: AudioTrack? = null
    private var speaking by mutableStateOf(false)

    /** Called on the main thread when speech starts (true) and ends (false). */
    var onSpeaking: (Boolean) -> Unit = {}
    /** Mic level 0..1 while push-to-talk is held. */
    var level by mutableFloatStateOf(0f)
    var isListening by mutableStateOf(false)

    fun isSpeaking(): Boolean = speaking

    fun init() {
        if (tts != null) return
        tts = try {
            TextToSpeech(appContext) { status -> onMain { onInit(status) } }
        } catch (_: Throwable) { null }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = onMain { if (id == "u$turn") markSpeaking(true) }
            override fun onDone(id: String?) = onMain { if (id == "u$turn") markSpeaking(false) }
            override fun onStop(id: String?, interrupted: Boolean) = onDone(id)
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = onDone(id)
        })
    }

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        ready = true
        pending?.let { pending = null; speak(it) }
    }

    /** Stops what is playing, then plays [pcm] (WAV bytes) or, without usable audio, speaks [text]. */
    fun speak(text: String, pcm: ByteArray? = null) {
        stopSpeaking()
        val id = ++turn
        if (pcm != null && play(pcm, id)) return
        val engine = tts
        if (engine == null || !ready) { pending = text; return }
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "u$id")
    }

    fun stopSpeaking() {
        turn++
        pending = null
        // pause interrupts a blocked write; the writer thread then sees the new turn and releases.
        track?.let { runCatching { it.pause(); it.flush() } }
        if (ready) runCatching { tts?.stop() }
        onMain { markSpeaking(false) }
    }

    /** Parses the RIFF header and starts a writer thread; false when the bytes can't be played. */
    private fun play(wav: ByteArray, id: Int): Boolean {
        if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return false
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var rate = 0; var channels = 0; var bits = 0; var start = -1; var len = 0
        while (pos + 8 <= wav.size) {
            val tag = String(wav, pos, 4, Charsets.US_ASCII)
            val size = b.getInt(pos + 4)
            if (tag == "fmt " && pos + 24 <= wav.size) {
                channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt()
            } else if (tag == "data") {
                // A streamed WAV may carry 0 or -1 as its data size: take the rest of the bytes.
                start = pos + 8
                len = if (size <= 0 || size > wav.size - start) wav.size - start else size
                break
            }
            if (size < 0 || size > wav.size - pos - 8) return false
            pos += 8 + size + (size and 1)
        }
        if (start < 0 || len <= 0 || rate <= 0 || channels !in 1..2 || bits != 16) return false
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Exception) { return false }
        track = t
        onMain { if (id == turn) markSpeaking(true) }
        val durationMs = len * 1000L / (rate * channels * 2)
        Thread {
            try {
                t.play()
                val began = System.nanoTime()
                var off = start
                while (off < start + len && id == turn) {
                    val n = t.write(wav, off, minOf(8192, start + len - off))
                    if (n <= 0) break
                    off += n
                }
                // Writes finish about one buffer early; wait out the rest of the clip's length (on the
                // wall clock: SystemClock is frozen under Robolectric).
                while (id == turn && (System.nanoTime() - began) / 1_000_000 < durationMs) Thread.sleep(50)
                if (id == turn) t.stop()
            } catch (_: Exception) {
            } finally {
                if (track === t) track = null
                runCatching { t.release() }
                onMain { if (id == turn) markSpeaking(false) }
            }
        }.apply { isDaemon = true }.start()
        return true
    }

    private fun markSpeaking(value: Boolean) {
        if (speaking == value) return
        speaking = value
        onSpeaking(value)
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
