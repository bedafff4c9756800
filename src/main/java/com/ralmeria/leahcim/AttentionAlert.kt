/*
 * Plays an attention cue only through a connected Bluetooth A2DP output: a generated rising tone,
 * then a bundled clip resource that ClonedVoice picks for the text. The checks run on the caller's
 * thread. A daemon thread then takes transient ducking focus, plays the tone to the end and starts
 * a MediaPlayer. Focus is abandoned when playback ends or when any step fails.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import kotlin.math.PI
import kotlin.math.sin

/**
 * Audible attention cue: a short synthesized chime followed by a
 * voice clip, played only while a Bluetooth A2DP output is connected.
 */
object AttentionAlert {
    private const val SAMPLE_RATE = 44100
    private const val CHIME_SECONDS = 3.5

    private val assistantAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /** True iff an A2DP output is connected. */
    private fun onBluetooth(am: AudioManager): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }

    /**
     * Plays the chime and then the voice clip for [text] on a background
     * thread. No-op unless A2DP is connected and [ClonedVoice] has a clip
     * for the text.
     */
    fun playThroughCar(context: Context, text: String) {
        val ctx = context.applicationContext
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Both checks return before any thread starts, so no focus is requested when nothing would
        // play.
        if (!onBluetooth(am)) return
        val res = ClonedVoice.clipRes(text) ?: return
        // The resource id becomes an android.resource URI under this package, which
        // MediaPlayer.setDataSource then opens.
        val uri = Uri.parse("android.resource://${ctx.packageName}/$res")
        Thread {
            // Hold transient focus for the chime and clip; released on
            // completion or on any failure.
            val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(assistantAttrs)
                .build()
            // The result of the request is ignored, so playback goes ahead whether or not focus is
            // granted.
            runCatching { am.requestAudioFocus(focus) }
            fun release() { runCatching { am.abandonAudioFocusRequest(focus) } }
            // Chime first; if it fails, skip the clip.
            if (runCatching { playChimeBlocking() }.isFailure) {
                release()
                return@Thread
            }
            var player: MediaPlayer? = null
            val started = runCatching {
                MediaPlayer().also { player = it }.apply {
                    setAudioAttributes(assistantAttrs)
                    setDataSource(ctx, uri)
                    // When setup succeeds, this listener is the only place that releases the
                    // player and the focus.
                    setOnCompletionListener {
                        it.release()
                        release()
                    }
                    prepare()
                    start()
                }
            }.isSuccess
            if (!started) { player?.release(); release() }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Synthesizes a rising sine sweep with short fade-in and fade-out and
     * plays it, blocking the calling thread until it has finished.
     */
    private fun playChimeBlocking() {
        // 44100 × 3.5 gives 154350 mono samples.
        val samples = (SAMPLE_RATE * CHIME_SECONDS).toInt()
        val buf = ShortArray(samples)
        val fadeIn = 0.08
        val fadeOut = 0.4
        val peak = 0.32
        var phase = 0.0
        for (i in 0 until samples) {
            val t = i / SAMPLE_RATE.toDouble()
            // Frequency climbs linearly from 523 Hz to 1200 Hz.
            val freq = t / CHIME_SECONDS * 677.0 + 523.0
            // Phase builds up sample by sample so the sweep stays continuous. At t = 0 the step is
            // 2π·523/44100 ≈ 0.0745 rad.
            phase += 2 * PI * freq / SAMPLE_RATE
            var amp = peak
            // The 0.08 s fade-in spans 3528 samples. At t = 0.04 the amplitude is 0.16.
            if (t < fadeIn) amp *= t / fadeIn
            val remaining = CHIME_SECONDS - t
            // The last 0.4 s ramps down toward zero instead of ending abruptly.
            if (remaining < fadeOut) amp *= remaining / fadeOut
            // A peak of 0.32 keeps samples within ±10485, well inside the Short range.
            buf[i] = (32767 * (sin(phase) * amp)).toInt().toShort()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(assistantAttrs)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(buf.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        track.write(buf, 0, buf.size)
        track.play()
        // Chime length plus a short margin.
        Thread.sleep(3650L)
        runCatching { track.stop() }
        track.release()
    }
}
