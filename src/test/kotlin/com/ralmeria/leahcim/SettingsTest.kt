/*
 * Starts the app pointed at a closed port, then uses the Settings screen to switch it to a backend
 * that requires a token. The test checks that the saved URL and token are what the very next
 * request uses. A second test checks that the approval-watch switch stops and restarts
 * ApprovalWatchService. It reads this off the Robolectric application's queues of started and
 * stopped services.
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SettingsTest {
    private val server = Stubs.freshBackend("--token", "s3cret")
    // The app starts pointed at a port where nothing listens.
    init { startAgainst("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}") }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theSavedServerUrlAndTokenAreWhatTheNextRequestUses() = with(rule) {
        waitText("Offline")
        menu("Settings")
        onNodeWithText("Server URL").performTextClearance()
        type("Server URL", server)
        type("Token", "s3cret")
        tap("Save"); waitText("Saved.")
        tap("Test locate"); waitText("Sent locate.")
        // The locate request reached the new backend, leaving one command waiting in its phone
        // queue.
        assertEquals(1, Stubs.call("/_stub/state").getJSONObject("queued_commands").getInt("phone"))
        back(); waitText("Online")
    }

    @Test
    fun theWatchSwitchStopsAndStartsTheApprovalWatcher() = with(rule) {
        menu("Settings")
        val switch = onNode(isToggleable()).performScrollTo()
        val app = shadowOf(activity.application)
        // Each read of nextStartedService takes an entry off the queue, so this loop empties it
        // and the later check sees only what the switch starts.
        while (app.nextStartedService != null) Unit // the one the app started at launch
        switch.performClick(); waitForIdle()
        assertEquals(ApprovalWatchService::class.java.name, app.nextStoppedService?.component?.className)
        switch.performClick(); waitForIdle()
        assertEquals(ApprovalWatchService::class.java.name, app.nextStartedService?.component?.className)
    }
}
