/*
 * The approval notification's route: its tap opens MainActivity, which (once unlocked) shows the
 * approvals screen with the request; its Approve action asks for an immediate prompt, once.
 */
package com.ralmeria.leahcim

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApprovalRouteTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun notificationOpensTheApprovalsScreen() {
        forgetOldApplication()
        LeahcimPrefs(app).baseUrl = Stubs.freshBackend()
        val id = Stubs.call("/_stub/approvals", JSONObject().put("summary", "Restart the web server")).getString("id")
        ApprovalNotification.show(app, id, "Restart the web server", ApprovalWatchService.ALERT_CHANNEL)
        // single() fails unless exactly one notification was posted. Its tap and action
        // PendingIntents are unwrapped to their saved intents so the test can replay them itself.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(n.contentIntent).savedIntent
        val approve = shadowOf(n.actions.single().actionIntent).savedIntent

        // The fresh backend has no passphrase, so the set-password dialog comes first. Only after
        // it succeeds may the approvals screen show the summary, within 10 seconds.
        ActivityScenario.launch<MainActivity>(tap).use {
            rule.onNodeWithText("New password").performTextInput("hunter22")
            rule.onNodeWithText("Repeat password").performTextInput("hunter22")
            rule.onNodeWithText("Set password").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Restart the web server")).fetchSemanticsNodes().isNotEmpty() }
        }

        // Cleared first so that only what the Approve intent offers is checked.
        ApprovalRoute.clear()
        ApprovalRoute.offer(approve)
        assertTrue(ApprovalRoute.wanted())
        // The id is handed out once; the second take returns null, so the immediate prompt isn't
        // repeated.
        assertEquals(id, ApprovalRoute.takeApproveNow())
        assertNull(ApprovalRoute.takeApproveNow())
        ApprovalRoute.clear()   // process-wide: a later test's MainActivity would open approvals
    }
}
