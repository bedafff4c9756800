/*
 * Maps spoken text to bundled clips and plays them on the alarm stream, so callers can fall back
 * to another speech engine when nothing matches. Every lookup goes through normalise, so table
 * keys must already be in normalised form. speak reports false for unknown text or any playback
 * error, and speakOrFallback branches on that result.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Speaks preconfigured phrases from recorded clips.
 *
 * Clips live as raw resources and are only played when the requested text
 * matches a clip's key exactly (after normalisation) — any other text goes
 * through the normal TTS engine.
 */
object ClonedVoice {

    // Spoken-text key (normalised) -> clip resource id.
    private val PHRASES: Map<String, Int> = mapOf(
        "daniel im over here"                        to R.raw.phrase_over_here,
        "daniel i'm over here"                       to R.raw.phrase_over_here,
        "im over here"                               to R.raw.phrase_over_here,
        "daniel leahcim needs your attention"        to R.raw.phrase_attention,
        "leahcim needs your attention"               to R.raw.phrase_attention,
        "daniel your build has finished"             to R.raw.phrase_build_done,
        "your build has finished"                    to R.raw.phrase_build_done,
        "daniel your wife needs you"                 to R.raw.phrase_wife,
        "your wife needs you"                        to R.raw.phrase_wife,
        "daniel your wife is trying to reach you"    to R.raw.phrase_wife,
        "your wife is trying to reach you"           to R.raw.phrase_wife,
        "daniel your server is offline"              to R.raw.phrase_server_offline,
        "your server is offline"                     to R.raw.phrase_server_offline,
        "daniel autobuilder is waiting for you"      to R.raw.phrase_autobuilder,
        "autobuilder is waiting for you"             to R.raw.phrase_autobuilder
    )

    private fun normalise(text: String): String =
        text.lowercase()
            .replace(Regex("[^a-z0-9' ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** True if [text] is one of the preconfigured phrases. */
    fun hasClip(text: String): Boolean = PHRASES.containsKey(normalise(text))

    /** Resource id for [text], or null if it isn't a preconfigured phrase. */
    fun clipRes(text: String): Int? = PHRASES[normalise(text)]

    /** Human-readable list of phrases the clone voice can currently say. */
    fun availablePhrases(): List<String> = listOf(
        "Daniel, I'm over here.",
        "Daniel, Leahcim needs your attention.",
        "Daniel, your build has finished.",
        "Daniel, your wife needs you.",
        "Daniel, your server is offline.",
        "Daniel, AutoBuilder is waiting for you."
    )

    /**
     * Plays the recorded clip for [text] with alarm usage.
     *
     * @return true if a clip existed and playback started (false → caller should
     *         fall back to normal TTS). [onDone] runs when playback completes.
     */
    fun speak(context: Context, text: String, onDone: (() -> Unit)? = null): Boolean {
        val res = PHRASES[normalise(text)] ?: return false
        var player: MediaPlayer? = null
        return try {
            // The android.resource URI built from the package name and raw id lets setDataSource
            // read the bundled clip.
            val uri = Uri.parse("android.resource://${context.packageName}/$res")
            val mp = MediaPlayer().also { player = it }
            // Alarm usage makes the system treat the clip as an alarm sound rather than media.
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(context, uri)
            // The player is released inside the completion listener, and onDone runs after that
            // release.
            mp.setOnCompletionListener { it.release(); onDone?.invoke() }
            // prepare is synchronous, so true means playback has started. An exception from the
            // data source, prepare or start gives false.
            mp.prepare()
            mp.start()
            true
        } catch (_: Throwable) {
            player?.release()
            false
        }
    }

    /** Convenience: clone-voice if it's a known phrase, otherwise normal TTS. */
    fun speakOrFallback(context: Context, text: String) {
        if (speak(context, text)) return
        // Builds a new VoiceEngine, calls init, then speak. Any throwable is swallowed, so this
        // call never throws.
        try { VoiceEngine(context).also { it.init(); it.speak(text) } } catch (_: Throwable) {}
    }
}
