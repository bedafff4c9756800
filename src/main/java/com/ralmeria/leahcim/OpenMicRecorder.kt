/*
 * Captures 16 kHz mono PCM on a dedicated thread and splits it into speech segments with an
 * RMS-based endpoint detector. Each segment is sent as a WAV byte array through an unlimited
 * channel to a coroutine that transcribes it. start launches both the consumer coroutine and the
 * capture thread. stop clears the shared volatile running flag, which the capture loop and
 * readFrame poll so they can exit, then closes the channel and cancels the consumer. The capture
 * loop moves between an idle state, which keeps a short preroll and watches for onset, and an
 * in-speech state, which gathers audio until trailing quiet or a length cap ends the segment.
 */
package com.ralmeria.leahcim

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Continuous, conversation-friendly microphone capture. Instead of one utterance per tap, it
 * listens *whenever active* and cuts out natural conversation segments by detecting speech edges,
 * handing each one to the transcriber.
 *
 * Two extras make real back-and-forth work:
 *  - **Barge-in**: speech onset is detected against a pickup threshold higher than the one used to
 *    end a segment (hysteresis), so the assistant hears you while she's talking. When you speak a
 *    clear beat over a reply during an active turn, [onBargeIn] is signalled. Enables
 *    AcousticEchoCanceler/NoiseSuppressor when the device supports them so she doesn't trigger on
 *    her own voice coming out of the speakers.
 *  - **Level**: [level] is updated with the live input amplitude.
 *
 * Each endpoint-detected segment is wrapped in a WAV header and handed to the transcriber. Speech
 * onset is biased toward *no* barge-in while she's speaking (so a fan or her own echo can't
 * interrupt her and cause talk-over-talk); barge-in fires when you speak over her.
 */
class OpenMicRecorder {
    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_SAMPLES = 1_600               // 100 ms per read
        /**
         * Two bytes per 16-bit sample, so each frame is 3,200 bytes.
         */
        const val FRAME_BYTES = FRAME_SAMPLES * 2
        // Speech onset (start of a segment or a barge-in) needs amplitude at or above this...
        const val START_RMS = 700f
        // ...but once in speech, the segment only ends after amplitude stays below this. A lower
        // end threshold (hysteresis) keeps a speaker's room echo / her own TTS from ending her
        // sentence early and clicking her off mid-answer.
        const val SILENCE_RMS = 500f
        // Barge-in onset while she's speaking is deliberately hard so she can only be interrupted by a
        // clear beat over her, not by her own echo or the fan.
        const val BARGE_RMS = 900f
        /**
         * While she is speaking, an onset needs two loud frames in a row, about 200 ms; otherwise
         * a single frame at START_RMS is enough.
         */
        const val BARGE_ONSET_FRAMES = 2             // consecutive frames above BARGE_RMS to barge in
        const val TRAILING_SILENCE_FRAMES = 90        // ~9 s of quiet ends a segment
        const val MIN_SPEECH_FRAMES = 3               // ~0.3 s — drop coughs/clicks
        /**
         * The cap counts from the onset frame, so with the preroll one segment holds at most 602
         * frames of 3,200 bytes, which is 1,926,400 PCM bytes.
         */
        const val MAX_SPEECH_FRAMES = 600             // ~60 s — safety cap per segment
        const val PREROLL_FRAMES = 3                  // ~0.3 s kept before onset
        /**
         * An RMS of 3,000 maps to level 1f. For example, an RMS of 1,500 shows as 0.5f, and
         * anything louder is clipped to 1f.
         */
        const val LEVEL_FULL_SCALE = 3_000f
    }

    private var thread: Thread? = null
    /**
     * start and stop write this on the caller's thread while the capture thread polls it, so it is
     * volatile for visibility.
     */
    @Volatile
    private var running = false

    /**
     * Both are set by start and nulled by stop.
     */
    private var segments: Channel<ByteArray>? = null
    private var consumer: Job? = null

    /** Whether the recorder is listening. */
    var active by mutableStateOf(false)
        private set

    /** Normalized input level 0f..1f, updated continuously while active. */
    var level by mutableFloatStateOf(0f)
        private set

    /**
     * Start listening. [transcribe]'s text is delivered via [onText] on the main thread. [turnActive]
     * tells us whether the assistant is mid-reply (so an onset can barge in); [speaking] raises the
     * onset bar; [onBargeIn] fires (on the main thread) when one does.
     */
    fun start(
        scope: CoroutineScope,
        transcribe: suspend (ByteArray) -> String,
        onText: (String) -> Unit,
        turnActive: () -> Boolean,
        speaking: () -> Boolean,
        onBargeIn: () -> Unit,
    ) {
        // A second start while running is ignored instead of opening the mic twice.
        if (running) return
        running = true
        active = true

        // With unlimited capacity, the capture thread never waits on a slow transcription, and
        // segments queue in arrival order.
        val chan = Channel<ByteArray>(Channel.UNLIMITED)
        segments = chan
        consumer = scope.launch {
            for (wav in chan) {
                // A failed transcription becomes an empty string, which the blank check drops, so
                // one bad segment does not end the loop for later segments.
                val text = try {
                    transcribe(wav)
                } catch (e: Exception) {
                    ""
                }
                if (text.isNotBlank()) withContext(Dispatchers.Main) { onText(text) }
            }
        }

        val main = Handler(Looper.getMainLooper())
        thread = Thread {
            // captureLoop calls this lambda on the capture thread, so it posts onBargeIn to the
            // main looper.
            captureLoop(chan, turnActive, speaking) { main.post { onBargeIn() } }
        }.also { it.start() }
    }

    /** Stop listening, release the mic, and drop segments still waiting for transcription. */
    fun stop() {
        // With running cleared, readFrame returns false and the capture loop ends, and its finally
        // block releases the recorder. The thread is not joined here.
        running = false
        active = false
        level = 0f
        segments?.close()
        segments = null
        // Cancelling the consumer, instead of letting it drain, means queued segments are never
        // transcribed.
        consumer?.cancel()
        consumer = null
        thread = null
    }

    @SuppressLint("MissingPermission")
    private fun captureLoop(
        chan: Channel<ByteArray>,
        turnActive: () -> Boolean,
        speaking: () -> Boolean,
        onBargeIn: () -> Unit,
    ) {
        // A non-positive result is an error code, so capture gives up and marks the recorder
        // inactive.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBuf <= 0) {
            running = false
            active = false
            return
        }
        // The buffer is at least four frames, 12,800 bytes, so the hardware buffer can hold
        // several frames between reads.
        val bufSize = max(minBuf, FRAME_BYTES * 4)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, bufSize)
        } catch (e: Exception) {
            running = false
            active = false
            return
        }
        // An AudioRecord that failed to initialize must still be released before returning.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            running = false
            active = false
            return
        }

        // Hardware echo/noise cleanup when available — this is what lets her speaker output be
        // subtracted from the live mic so she doesn't cut herself off. Best effort; not all devices
        // expose these.
        var aec: AcousticEchoCanceler? = null
        var ns: NoiseSuppressor? = null
        // Failures here are swallowed, and capture continues with whichever effects were created,
        // possibly none.
        try {
            if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true }
            if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = true }
        } catch (e: Exception) {
        }

        val frame = ByteArray(FRAME_BYTES)
        val speech = ByteArrayOutputStream()
        // Holds up to PREROLL_FRAMES recent idle frames, so a segment starts slightly before the
        // detected onset.
        val preroll = ArrayDeque<ByteArray>()
        var inSpeech = false
        var speechFrames = 0
        var trailing = 0
        // Counts consecutive idle frames at or above the current onset threshold.
        var loudRun = 0

        try {
            record.startRecording()
            // A closed channel means stop ran: a quick start after it sets running again, but this
            // capture ends and the new one goes on.
            while (running && readFrame(record, frame) && !chan.isClosedForSend) {
                val rms = rms16(frame)
                level = (rms / LEVEL_FULL_SCALE).coerceIn(0f, 1f)

                if (!inSpeech) {
                    // The copy is required because every read reuses frame. Without it, all
                    // preroll entries would share the latest audio.
                    preroll.addLast(frame.copyOf())
                    while (preroll.size > PREROLL_FRAMES) preroll.removeFirst()

                    // Speaking → bias hard toward NOT barging in so she can't interrupt herself.
                    val isSpeaking = speaking()
                    val onsetThreshold = if (isSpeaking) BARGE_RMS else START_RMS
                    val onsetFrames = if (isSpeaking) BARGE_ONSET_FRAMES else 1
                    // While she speaks, RMS values of 950 then 920 reach a loudRun of 2 and start
                    // a segment, but 950 then 850 resets the count to 0.
                    loudRun = if (rms >= onsetThreshold) loudRun + 1 else 0
                    if (loudRun >= onsetFrames) {
                        // Barge-in is signalled only while a turn is active. Otherwise the onset
                        // just starts a segment.
                        if (turnActive()) onBargeIn()
                        inSpeech = true
                        speech.reset()
                        for (buf in preroll) speech.write(buf)
                        // The onset frame is already the last preroll entry; speechFrames counts
                        // from it, so the quiet lead-in does not make a blip long enough to send.
                        speechFrames = 1
                        preroll.clear()
                        trailing = 0
                        loudRun = 0
                    }
                } else {
                    speech.write(frame)
                    speechFrames++
                    trailing = if (rms < SILENCE_RMS) trailing + 1 else 0
                    if (trailing >= TRAILING_SILENCE_FRAMES || speechFrames >= MAX_SPEECH_FRAMES) {
                        // Subtracting trailing leaves the frames from onset to the final quiet run.
                        // For example, 93 frames with a 90-frame quiet tail leaves 3, just enough
                        // to send: an onset and two more frames.
                        if (speechFrames - trailing >= MIN_SPEECH_FRAMES) {
                            chan.trySend(wrapWav(speech.toByteArray()))
                        }
                        // The state resets whether or not the segment was sent. A too-short
                        // segment is dropped, and the loop returns to idle with an empty preroll.
                        speech.reset()
                        inSpeech = false
                        speechFrames = 0
                        trailing = 0
                    }
                }
            }
        } catch (ignored: Exception) {
        } finally {
            // Effects are released before the recorder they attach to, each in its own try so that
            // one failure does not skip the rest.
            aec?.let { try { it.release() } catch (e: Exception) {} }
            ns?.let { try { it.release() } catch (e: Exception) {} }
            try { record.stop() } catch (e: Exception) {}
            record.release()
            level = 0f
            // Capture that ended without stop (a failed read or an error) no longer shows as active.
            if (!chan.isClosedForSend) { running = false; active = false }
        }
    }

    /** Read exactly one frame; returns false when stopped or the stream errored. */
    private fun readFrame(record: AudioRecord, frame: ByteArray): Boolean {
        var filled = 0
        while (filled < frame.size) {
            // Checking running before each read lets stop take effect between partial reads.
            if (!running) return false
            // read can return fewer bytes than requested, so the loop keeps filling from the
            // current offset. A zero or negative result ends capture.
            val n = record.read(frame, filled, frame.size - filled)
            if (n <= 0) return false
            filled += n
        }
        return true
    }

    /**
     * Computes the RMS of little-endian signed 16-bit samples. The low byte is masked to 0..255
     * while the high byte keeps its sign, so bytes 0x10 and 0xFF give (-1 shl 8) or 16 = -240.
     */
    private fun rms16(bytes: ByteArray): Float {
        var sum = 0.0
        val samples = bytes.size / 2
        for (i in 0 until samples) {
            val lo = bytes[i * 2].toInt() and 0xFF
            val hi = bytes[i * 2 + 1].toInt()
            val s = (hi shl 8) or lo
            // s * s is an Int, and the largest square, 32,768 squared = 1,073,741,824, still fits.
            // The running total is a Double.
            sum += s * s
        }
        // An empty buffer returns 0 instead of dividing by zero, and an odd trailing byte is
        // ignored.
        return if (samples == 0) 0f else sqrt(sum / samples).toFloat()
    }

    /** Wrap raw PCM16 mono 16 kHz in a 44-byte RIFF header. */
    private fun wrapWav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.size)
        val sampleRate = SAMPLE_RATE
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataLen = pcm.size
        // The RIFF size counts everything after its own 8-byte header, which is 36 header bytes
        // plus the data. For one second of audio, 32,000 PCM bytes, riffLen is 32,036, byteRate is
        // 32,000 and blockAlign is 2.
        val riffLen = 36 + dataLen

        fun str(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        // Multi-byte fields are written least significant byte first, as RIFF requires.
        fun le32(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF); out.write((v shr 16) and 0xFF); out.write((v shr 24) and 0xFF) }
        fun le16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

        str("RIFF"); le32(riffLen); str("WAVE")
        // A chunk size of 16 and format code 1 mark uncompressed PCM.
        str("fmt "); le32(16); le16(1); le16(channels)
        le32(sampleRate); le32(byteRate); le16(blockAlign); le16(bitsPerSample)
        str("data"); le32(dataLen)
        out.write(pcm)
        return out.toByteArray()
    }
}
