/*
 * The chat as a user meets it: MainActivity against a fresh backend stand-in, typing and tapping
 * through the screen. AppDriver (below) is the small shared helper of the UI tests.
 */
package com.ralmeria.leahcim

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity against a backend stand-in and types, taps and waits as a user would. */
class AppDriver(val rule: ComposeTestRule) {
    /**
     * Built on the application context, the same prefs the app reads, so a base URL written here
     * is what MainActivity uses.
     */
    val prefs = LeahcimPrefs(ApplicationProvider.getApplicationContext())
    lateinit var scenario: ActivityScenario<MainActivity>

    /** A fresh backend (with [stubArgs]) and the app pointed at it. */
    fun launch(vararg stubArgs: String) {
        // The base URL is written before start, so the launched activity talks to this new
        // backend.
        prefs.baseUrl = Stubs.freshBackend(*stubArgs)
        start()
    }

    fun start() {
        // Runs before every launch, including the relaunch after a scenario is closed.
        forgetOldApplication()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Call from @After: an activity left open would stay on screen in the next test. */
    fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Idling the main looper first lets results posted from background threads reach the
     * composition before the nodes are fetched; exact = false matches substrings.
     */
    fun has(text: String, exact: Boolean = true): Boolean {
        shadowOf(Looper.getMainLooper()).idle()   // runs what the IO threads handed back
        return rule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Both waits poll has for up to 10 seconds; a timeout throws and fails the test.
     */
    fun waitFor(text: String, exact: Boolean = true) = rule.waitUntil(10_000) { has(text, exact) }
    fun waitGone(text: String) = rule.waitUntil(10_000) { !has(text) }
    /**
     * Requiring a click action skips plain labels with the same text; onNode fails if more than
     * one node matches.
     */
    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * With no field, the single node that accepts text is typed into; with a field, the node
     * showing that text (its label) has its contents replaced.
     */
    fun type(text: String, field: String? = null) =
        (if (field == null) rule.onNode(hasSetTextAction()) else rule.onNodeWithText(field)).performTextReplacement(text)

    fun send(text: String) { type(text); tap("Send") }
    fun menu(item: String) { tap("Menu"); click(item) }

    /** Answers a password dialog: set-password when [repeat], else unlock. */
    fun password(pass: String, repeat: Boolean) {
        // Set-password fills both fields with the same value so they match.
        if (repeat) { type(pass, "New password"); type(pass, "Repeat password"); click("Set password") }
        else { type(pass, "Password"); click("Unlock") }
    }

    /** Creates the first account (the admin) on the Account screen. */
    fun bootstrapAdmin() {
        waitFor("Set up your admin account")
        type("admin", "Username"); type("secret1", "Password"); click("Create admin account")
        waitFor("Logged in as admin")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class ChatTest {
    /**
     * The empty rule launches nothing; AppDriver starts MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)

    /**
     * Closes the scenario so no activity carries into the next test.
     */
    @After fun close() = app.close()

    /** What the backend received: "<text> <endpoint> <image count>" per message. */
    private fun received(): List<String> {
        // Flattens the stub's per-conversation lists into one list; entries from different
        // conversations come in the order of the JSON keys.
        val convs = Stubs.call("/_stub/messages").getJSONObject("conversations")
        return convs.keys().asSequence().flatMap { id -> convs.getJSONArray(id).let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .map { "${it.getString("text")} ${it.getString("via")} ${it.getInt("images")}" }.toList()
    }

    @Test
    fun messagesGetTheirReplyBubbles() {
        app.launch()
        app.send("hello")
        app.send("one\n\ntwo")
        app.waitFor("two")
        app.waitFor("You said: one")
        app.waitFor("You said: hello")
        assertEquals(setOf("hello /send 0", "one\n\ntwo /send 0"), received().toSet())   // replies came over /stream
    }

    @Test
    fun twoAttachedImagesReachTheServer() {
        app.launch()
        // Two 300 x 200 PNGs in the cache dir stand for the user's photos.
        val uris = (1..2).map { i ->
            File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "p$i.png").apply {
                outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.let(Uri::fromFile)
        }
        app.tap("Attach image")
        app.scenario.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        app.send("look")
        app.waitFor("You said: look [2 image(s)]")
        assertEquals(listOf("look /send 2"), received())
    }

    @Test
    fun olderServerWithoutSendOrStreamIsAnsweredThroughChat() {
        // A backend without /stream: the message must reach the server through /chat.
        app.launch("--missing", "/stream")
        app.send("first")
        app.waitFor("You said: first")
        assertEquals(listOf("first /chat 0"), received())
        // The base URL is switched mid-run to a backend without /send, and the message must again
        // go through /chat.
        app.prefs.baseUrl = Stubs.freshBackend("--missing", "/send")
        app.send("second")
        app.waitFor("You said: second")
        assertEquals(listOf("second /chat 0"), received())
    }

    @Test
    fun stopEndsAPendingReply() {
        // The stub holds its reply back, so the reply is still pending when Stop is tapped.
        app.launch("--reply-delay", "5")
        app.send("take your time")
        app.waitFor("Leahcim is typing...")
        // Waits until the server itself counts one pending reply, so Stop cancels work the server
        // has started.
        rule.waitUntil(3_000) { Stubs.call("/_stub/state").getInt("pending_replies") == 1 }
        app.tap("Stop")
        app.waitGone("Leahcim is typing...")
        rule.waitUntil(3_000) { Stubs.call("/_stub/state").getInt("pending_replies") == 0 }
        // The exported chat keeps only the user's message; no reply was stored.
        val chat = Stubs.call("/export").getJSONArray("chats").getJSONObject(0)
        assertEquals(1, chat.getJSONArray("messages").length())
        assertFalse(app.has("You said", exact = false))
    }

    @Test
    fun anEditedMessageIsResentAndItsOldReplyGone() {
        app.launch()
        app.send("helo")
        app.waitFor("You said: helo")
        // Tapping the sent bubble puts it into edit mode.
        app.click("helo")
        app.waitFor("Editing message")
        app.type("hello")
        app.tap("Send")
        app.waitFor("You said: hello")
        // has matches exactly here, so "hello" does not count as "helo"; both the old message and
        // its reply must be gone.
        assertFalse(app.has("You said: helo") || app.has("helo"))
    }

    @Test
    fun theChatSurvivesRecreationAndARestart() {
        app.launch()
        app.send("keep me")
        app.waitFor("You said: keep me")
        // Recreation keeps the chat; closing and starting again is a new launch with the same
        // prefs.
        app.scenario.recreate()
        app.waitFor("You said: keep me")
        app.scenario.close()
        app.start()
        app.waitFor("You said: keep me")
        app.waitFor("keep me")
    }

    @Test
    fun aStoppedServerShowsAnErrorLine() {
        app.launch()
        app.waitFor("Online")
        Stubs.stop()
        app.send("anyone there?")
        app.waitFor("Couldn't reach Leahcim", exact = false)
        app.waitFor("Offline")
    }
}
