/*
 * Steps the app's UI tests share: wait for a text, tap, pick a menu item, go back, and answer the
 * set-password dialog that the locked menu items open on a fresh server.
 */
package com.ralmeria.leahcim

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject

/**
 * A tall phone screen, so the whole menu fits. Wider than 320dp, Robolectric never gets idle once a
 * dialog holding a text field is open.
 */
const val PHONE = "w320dp-h780dp"

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

val prefs get() = LeahcimPrefs(ApplicationProvider.getApplicationContext())

/**
 * Points the app at [url]; call it before the activity starts. It also drops the view-model factory
 * that lifecycle keeps in a static field, which still holds an earlier test's Application.
 */
fun startAgainst(url: String) {
    forgetOldApplication()
    prefs.baseUrl = url
}

fun AppRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the node showing [text], scrolls it into view when it sits in a scrolling column, taps it. */
fun AppRule.tap(text: String) {
    waitText(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun AppRule.type(field: String, text: String) { waitText(field); onNodeWithText(field).performTextInput(text) }

/** The commands queued for [target] on the backend stand-in, taken off its queue. */
fun collect(target: String) = Stubs.call("/commands/collect", JSONObject().put("target", target)).getJSONArray("commands")

fun AppRule.menu(item: String) { onNodeWithContentDescription("Menu").performClick(); tap(item) }

fun AppRule.back() { runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

fun AppRule.setPassword(password: String = "open sesame") {
    type("New password", password)
    type("Repeat password", password)
    tap("Set password")
    waitUntil(20_000) { onAllNodesWithText("Set a password").fetchSemanticsNodes().isEmpty() }
}
