/*
 * The voice jobs through the app against the backend stand-in: voice out, push-to-talk, the
 * hands-free screen and meeting recordings. The mic is fed through Robolectric's AudioRecord
 * source (FedMic), speech is read from its TextToSpeech and AudioTrack shadows.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Feeds the mic: one read gives one 100 ms frame (a square wave of the script's RMS), at most
 * [limit] bytes in all; after the script, frames of [then], or the end of the stream when null.
 */
class FedMic(vararg script: Int, private val pace: Long = 5, private val limit: Int = Int.MAX_VALUE) :
    ShadowAudioRecord.AudioRecordSource {
    /**
     * Holds the script's values, one per read. The capture thread polls it while the test checks
     * drained, so the queue is a concurrent one.
     */
    private val queue = java.util.concurrent.ConcurrentLinkedQueue(script.toList())
    /**
     * The amplitude once the script runs out. 0 sends silent frames without end, 3000 starts loud
     * speech, and null ends the stream at the next read.
     */
    @Volatile var then: Int? = 0
    /**
     * Counts the reads that returned data; the open-mic recorder test compares it with a frame
     * count to decide when the assistant is speaking.
     */
    @Volatile var reads = 0
    @Volatile var ended = false
    private var given = 0
    /**
     * True once every scripted value has been polled, even while frames of then keep flowing.
     */
    val drained get() = queue.isEmpty()
    override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(pace)
        val amp = queue.poll() ?: then
        // Caps each read at one frame and at what remains of limit. With limit 9600, three reads
        // give 3200 bytes each, and the fourth gets n = 0, ends the stream and returns 0.
        val n = minOf(size, 3200, limit - given)
        if (amp == null || n <= 0) { ended = true; return 0 }
        // Writes little-endian 16-bit samples, low byte then high, alternating +amp and −amp so
        // that the square wave's RMS equals amp. For example, amp 1000 gives 1000, −1000, 1000.
        for (i in 0 until n) buf[off + i] = ((if (i % 4 < 2) amp else -amp) shr (8 * (i % 2))).toByte()
        given += n; reads++
        return n
    }
}

/**
 * Each test gets a new instance, so init sets a fresh backend URL and grants RECORD_AUDIO before
 * the rule launches MainActivity. The WritingMediaRecorder shadow applies to every test here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No width qualifier: a wider window makes a dialog with a text field loop (robolectric#8460).
@Config(shadows = [WritingMediaRecorder::class])
class VoiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    init {
        LeahcimPrefs(app).baseUrl = Stubs.freshBackend()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        forgetOldApplication()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for exact text for up to 8 s. It relies on Compose going idle, which the hands-free
     * screen never does, so that screen uses until instead.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(8000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Taps at once, without the waiting and scrolling of the shared tap in UiSteps.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun menu(item: String) { rule.onNodeWithContentDescription("Menu").performClick(); tap(item) }
    private fun send(text: String) {
        rule.onNodeWithText("Message Leahcim").performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }
    /**
     * Waits for the dialog to open but, unlike the shared setPassword, doesn't wait for it to
     * close after tapping.
     */
    private fun setPassword() {
        waitFor("Set a password")
        rule.onNodeWithText("New password").performTextInput("secret1")
        rule.onNodeWithText("Repeat password").performTextInput("secret1")
        tap("Set password")
    }
    /** The TTS engine finishes starting (a device's engine calls this itself). */
    private fun ttsReady(): ShadowTextToSpeech {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    @Test
    fun voiceOutSpeaksRepliesUntilTurnedOff() {
        // The shadow engine only becomes ready when its init listener is called, so this happens
        // before the app can speak.
        val tts = ttsReady()
        // The label names the current state, so tapping "off" turns voice out on.
        menu("Voice out: off")
        send("good morning")
        waitFor("You said: good morning")
        assertEquals("You said: good morning", tts.lastSpokenText)
        // Turning it off must stop speech at once, and the next reply must not be spoken, so the
        // spoken list keeps one entry.
        menu("Voice out: on")
        rule.waitForIdle()
        assertTrue(tts.isStopped)
        send("again")
        waitFor("You said: again")
        assertEquals(listOf("You said: good morning"), tts.spokenTextList)
    }

    /** Pixels of the voice bar's colour just above the message field: listening blue vs idle green. */
    private fun barPixels(rgb: Int): Int {
        rule.waitForIdle()
        val field = rule.onNodeWithText("Message Leahcim").fetchSemanticsNode().boundsInWindow
        val w = rule.activity.window
        val bmp = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(w, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        var n = 0
        for (y in (field.top - 60).toInt() until field.top.toInt()) for (x in 0 until bmp.width) {
            if (bmp.getPixel(x, y) and 0xFFFFFF == rgb) n++
        }
        return n
    }

    @Test
    fun pushToTalkSendsWhatWasSaid() {
        // Fifteen frames of 2000 and then the end of the stream: 15 × 100 ms = 1.5 s, the length
        // the reply reports.
        val mic = FedMic(*IntArray(15) { 2000 }).also { it.then = null }
        ShadowAudioRecord.setSource(mic)
        assertTrue(barPixels(0x6EE7B7) > 0)
        val button = rule.onNodeWithContentDescription("Voice input")
        // While the button is held and the script has been read out, the bar must be blue with no
        // green left.
        button.performTouchInput { down(center) }
        rule.waitUntil(3000) { mic.drained }
        assertTrue(barPixels(0x60A5FA) > 0)
        assertEquals(0, barPixels(0x6EE7B7))
        // Releasing the button ends the take; the transcript appears first, then the reply.
        button.performTouchInput { up() }
        waitFor("heard 1.5 seconds of audio")
        waitFor("You said: heard 1.5 seconds of audio")
    }

    /** The orb animates every frame, so Compose never idles there: wait with a hand-driven clock. */
    private fun until(text: String, present: Boolean = true, ms: Long = 8000) {
        val end = System.nanoTime() + ms * 1_000_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() != present) {
            if (System.nanoTime() > end) throw AssertionError("waited for '$text' present=$present")
            rule.mainClock.advanceTimeByFrame(); Thread.sleep(10)
        }
    }

    @Test
    fun handsFreeHearsAnswersSpeaksAndIsInterrupted() {
        val played = java.util.concurrent.atomic.AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, b: ByteArray, _ -> played.addAndGet(b.size) }
        // Five silent frames and ten loud ones, then silence without end, since then stays 0.
        val mic = FedMic(0, 0, 0, 0, 0, *IntArray(10) { 3000 })
        ShadowAudioRecord.setSource(mic)
        rule.onNodeWithContentDescription("Hands-free voice").performClick()
        setPassword()
        // From here on, until drives the Compose clock by hand.
        rule.mainClock.autoAdvance = false
        val reply = "You said: heard 10.2 seconds of audio"
        until("“heard 10.2 seconds of audio”")
        until("Leahcim is speaking...")
        val began = System.nanoTime()
        until(reply)
        // The played byte count must equal the reply's 37 characters × 960 × 2, which is 71,040.
        assertEquals(reply.length * 960 * 2, played.get())
        // Loud frames after the script talk over the reply.
        mic.then = 3000
        until("Leahcim is speaking...", present = false)
        // Speech must end less than 37 × 60 − 500 = 1,720 ms after it began.
        assertTrue((System.nanoTime() - began) / 1_000_000 < reply.length * 60 - 500)
        // A barge-in while the next reply is pending drops it quietly.
        mic.then = 0
        // Quiet ends the barge-in utterance, which is then sent and shows Thinking....
        until("Thinking...")
        mic.then = 3000
        until("Thinking...", present = false)
        // One more second of hand-driven frames gives a late reply time to appear before the check
        // that no text containing Hmm is shown.
        val settled = System.nanoTime() + 1_000_000_000
        while (System.nanoTime() < settled) { rule.mainClock.advanceTimeByFrame(); Thread.sleep(10) }
        assertEquals(0, rule.onAllNodesWithText("Hmm", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun meetingRecordingIsListedSentAndDeleted() {
        menu("Recordings")
        setPassword()
        waitFor("Tap to record")
        rule.onNodeWithContentDescription("Record").performClick()
        // The elapsed-time label appears once recording has started.
        waitFor("0:00")
        rule.onNodeWithContentDescription("Stop recording").performClick()
        waitFor("12.1 KB")
        // Content descriptions carry the file name, matched here by its meeting_ prefix.
        rule.onNodeWithContentDescription("Send meeting_", substring = true).performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        // The chat message quotes the recording's size label and gives WritingMediaRecorder.SIZE
        // as the byte count.
        waitFor("Stored the meeting Meeting recording (12.1 KB) (${WritingMediaRecorder.SIZE} bytes).")
        menu("Recordings")
        rule.onNodeWithContentDescription("Delete meeting_", substring = true).performClick()
        waitFor("Delete recording?")
        tap("Delete")
        waitFor("No recordings yet.")
        // A missing directory lists as null and counts as zero files.
        assertEquals(0, File(app.getExternalFilesDir(null), "recordings").list()?.size ?: 0)
        // Leaving the screen mid-take saves the take.
        rule.onNodeWithContentDescription("Record").performClick()
        waitFor("0:00")
        rule.onNodeWithContentDescription("Back").performClick()
        menu("Recordings")
        // After Back mid-take, reopening Recordings must list a take with the same 12.1 KB label.
        waitFor("12.1 KB")
    }
}
