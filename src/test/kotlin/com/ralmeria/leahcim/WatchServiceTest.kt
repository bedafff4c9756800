/*
 * The watch service that MainActivity starts: a queued approval becomes a notification, each
 * queued command has its effect and is reported to the server, and the first pass sends a
 * heartbeat. Its first pass runs at once, so nothing waits for the 8 s poll.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Waits (really) until [cond] holds, up to [seconds]. */
fun eventually(seconds: Int = 20, cond: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!cond()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(100)
    }
}

/** Lets the TextToSpeech made last report ready and returns what it then spoke. */
fun lastSpoken(): String? {
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idle()
    return tts.lastSpokenText
}

@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    init {
        forgetOldApplication()
        LeahcimPrefs(app).baseUrl = Stubs.freshBackend()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun approvalsAndCommandsBecomeEffectsAndReports() {
        Stubs.call("/_stub/approvals", JSONObject().put("summary", "Delete the old logs"))
        val actions = listOf("find", "speak", "locate", "lost_on", "stop", "dance")
        actions.forEach { Stubs.call("/_stub/commands", JSONObject().put("action", it).put("target", "phone")) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val shadowApp = shadowOf(app)
        val watch = shadowApp.nextStartedService
        assertEquals(ApprovalWatchService::class.java.name, watch.component!!.className)
        val service = Robolectric.buildService(ApprovalWatchService::class.java, watch).create().startCommand(0, 1)
        fun reports() = Stubs.call("/_stub/reports").getJSONArray("reports")
        fun beats() = Stubs.call("/_stub/heartbeats").getJSONArray("heartbeats")
        eventually { reports().length() == actions.size && beats().length() == 1 }
        service.destroy()

        val r = reports()
        val got = (0 until r.length()).map { r.getJSONObject(it) }.associate { it.getString("action") to (it.getBoolean("ok") to it.getString("detail")) }
        assertEquals(true to "location reported", got["locate"])
        assertEquals(true to "lost mode on, reporting location", got["lost_on"])
        assertEquals(false to "unknown action: dance", got["dance"])
        assertTrue(listOf("find", "stop").all { got[it]!!.first })
        // The default texts are the recorded clips' phrases.
        assertEquals(true to "spoke it in the cloned voice", got["speak"])

        val find = shadowApp.nextStartedService
        assertEquals(FindMyPhoneService::class.java.name, find.component!!.className)
        assertEquals("Daniel, I'm over here.", find.getStringExtra("message"))
        assertTrue(find.getBooleanExtra("recovery_screen", false))
        // locate starts lost mode and stops it again; lost_on starts it and leaves it on.
        val started = List(2) { shadowApp.nextStartedService.component!!.className }
        val stopped = List(2) { shadowApp.nextStoppedService.component!!.className }
        assertEquals(List(2) { LostModeService::class.java.name }, started)
        assertEquals(listOf(LostModeService::class.java.name, FindMyPhoneService::class.java.name), stopped)
        assertTrue(LeahcimPrefs(app).lostModeActive)

        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == ApprovalWatchService.ALERT_CHANNEL }.extras
        assertEquals("Approval needed", n.getString(Notification.EXTRA_TITLE))
        assertEquals("Delete the old logs", n.getCharSequence(Notification.EXTRA_TEXT).toString())
        val beat = beats().getJSONObject(0)
        assertEquals("jordan-phone", beat.getString("device"))
        assertEquals("1.40.1", beat.getString("app_version"))
    }
}
