/*
 * Reminders: a timer typed in the chat, a batch broadcast by an outside app, the re-arm after a
 * reboot and the notice when Android blocks exact alarms; then TimerParser's and
 * ScheduleBatchReceiver's rules.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * One minute in milliseconds, the unit of every delay and slot below.
 */
private const val MIN = 60_000L

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(am).scheduledAlarms

    /**
     * Runs before the rule launches MainActivity, so the activity starts with the fresh backend
     * URL, notification permission and exact alarms allowed.
     */
    init {
        forgetOldApplication()
        LeahcimPrefs(app).baseUrl = Stubs.freshBackend()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric starts with exact alarms denied; the user has allowed Alarms & reminders.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun typeInChat(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
    }

    /**
     * Puts Long values as long extras and casts anything else to String, then idles the main
     * looper so the receiver has run before the caller checks the alarms.
     */
    private fun batch(vararg extras: Pair<String, Any>) {
        val i = Intent("com.ralmeria.leahcim.SCHEDULE_BATCH")
        extras.forEach { (k, v) -> if (v is Long) i.putExtra(k, v) else i.putExtra(k, v as String) }
        app.sendBroadcast(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pairs each posted notification's title with its text, in the order the notification manager
     * shadow lists them.
     */
    private fun notified(): List<Pair<String?, String?>> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        }

    @Test
    fun timerTypedInChatFiresItsLabel() {
        // Read before typing, so the trigger time minus this lies between 2 minutes and 2 minutes
        // plus 5 s of slack.
        val before = System.currentTimeMillis()
        typeInChat("set a timer for 2 minutes to stretch")
        rule.onNodeWithText("Reminder set for 2 minutes from now: stretch").assertExists()
        val alarm = alarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle && alarm.triggerAtMs - before in 2 * MIN..2 * MIN + 5_000)
        // Sending the alarm's PendingIntent delivers it without waiting two minutes, and idling
        // the looper lets the notification be posted.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Reminder" to "stretch"), notified())
        // A chat begun with a reminder enters the index, which is what opens after a restart.
        typeInChat("and then tea")
        assertEquals(listOf("and then tea"), ChatStore(app).loadIndex().map { it.title })
    }

    @Test
    fun blockedExactAlarmsSayReminderNotSet() {
        // The init allowed exact alarms, so this test denies them before anything is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        typeInChat("remind me in ten minutes to call mum")
        rule.onNodeWithText("Reminder NOT set", substring = true).assertExists()
        val now = System.currentTimeMillis()
        // A valid batch due one and two minutes ahead. With exact alarms blocked it must arm
        // nothing and post a single notification instead.
        batch("start" to now + MIN, "interval" to MIN, "end" to now + 2 * MIN, "label" to "pills")
        assertTrue(alarms.isEmpty())
        assertEquals("Reminder NOT set", notified().single().first)
    }

    @Test
    fun batchArmsFutureSlotsAndComesBackAfterBoot() {
        // The batch action must resolve to exactly one exported receiver in this package, so that
        // other apps can send to it.
        val receiver = app.packageManager.queryBroadcastReceivers(
            Intent("com.ralmeria.leahcim.SCHEDULE_BATCH").setPackage(app.packageName), 0,
        ).single().activityInfo
        assertTrue(receiver.name.endsWith("ScheduleBatchReceiver") && receiver.exported)

        val now = System.currentTimeMillis()
        // Slots step 30 minutes from start: now−45, now−15, now+15, now+45. The next one, now+75,
        // is past the end at now+50. The two past slots are skipped, which leaves two per label.
        batch("start" to now - 45 * MIN, "interval" to 30 * MIN, "end" to now + 50 * MIN, "label" to "water")
        batch("start" to now - 45 * MIN, "interval" to 30 * MIN, "end" to now + 50 * MIN, "label" to "pills")
        val slots = listOf(now + 15 * MIN, now + 15 * MIN, now + 45 * MIN, now + 45 * MIN)
        assertEquals(slots, alarms.map { it.triggerAtMs }.sorted())

        // A reboot drops every alarm; the boot broadcast brings the batch back.
        alarms.forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(slots, alarms.map { it.triggerAtMs }.sorted())
        // Fires only the pair due at now+15. Both labels must be notified, in either order.
        alarms.filter { it.triggerAtMs == slots[0] }.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("Reminder" to "water", "Reminder" to "pills"), notified().toSet())
    }

    @Test
    fun batchWithMissingOrInvalidNumbersIsDropped() {
        val now = System.currentTimeMillis()
        batch("interval" to MIN, "end" to now + 5 * MIN)
        batch("start" to now, "interval" to 0L, "end" to now + 5 * MIN)
        batch("start" to now, "interval" to -MIN, "end" to now + 5 * MIN)
        batch("start" to now, "interval" to MIN)
        assertTrue(alarms.isEmpty())
        // A boot broadcast afterwards must still arm nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun timerParserRules() {
        // Reduces a parse to its delay and label, or to null when TimerParser finds no timer.
        fun p(s: String) = TimerParser.parse(s)?.let { it.delayMillis to it.label }
        assertEquals(10 * MIN to "call mom", p("Remind me in 10 minutes to call mom"))
        assertEquals(10 * MIN to "call mom", p("remind me in ten minutes to call mom"))
        // Spelled-out numbers may take two words, and a missing label becomes "Reminder".
        assertEquals(25 * MIN to "Reminder", p("set a timer for twenty five minutes"))
        assertEquals(45_000L to "Reminder", p("timer for forty-five secs"))
        assertEquals(3_600_000L to "the oven is done", p("set an alarm for an hour that the oven is done"))
        assertEquals(7_200_000L to "Reminder", p("please set a reminder in 2 hrs"))
        assertEquals(MIN to "tea", p("alarm in a minute to tea"))
        // Text with no timer, a zero delay, number words that don't form one number, and a vague
        // amount must all give null.
        for (s in listOf("hello there", "remind me in 0 seconds", "timer for twenty ten minutes", "remind me in a few minutes")) {
            assertNull(s, p(s))
        }
    }
}
