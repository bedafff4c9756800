/*
 * Schedules reminders as exact AlarmManager alarms that are allowed to fire while the device is
 * idle, each broadcasting its label and request code to ReminderReceiver. schedule arms a single
 * alarm at a relative delay from now. scheduleBatch saves a repeating series to SharedPreferences
 * and arms its future slots through rearmBatch and arm, and rearmPersistedBatches arms the future
 * slots again from those saved entries. On Android 12 and above both paths check
 * canScheduleExactAlarms first: schedule reports false to its caller, while arm posts a "Reminder
 * NOT set" notification itself.
 */
package com.ralmeria.leahcim

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Sets exact [AlarmManager] alarms that deliver the reminder label to [ReminderReceiver]
 * at the parsed time.
 */
object ReminderScheduler {

    /**
     * Surfaces a loud error (not a silent no-op) when exact alarms are blocked: log + post a
     * high-priority "Reminder NOT set" notification so the user re-enables the special access
     * instead of believing a reminder exists that will never fire.
     */
    private fun warnCannotSchedule(context: Context, label: String) {
        Log.w("Leahcim", "cannot schedule exact alarm; reminder NOT set: $label")
        // Called before building so the notification goes to the reminders channel that
        // ReminderReceiver sets up.
        ReminderReceiver.ensureChannel(context)
        val notification = NotificationCompat.Builder(context, "leahcim_reminders")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Reminder NOT set")
            .setContentText("Android is blocking exact alarms, so \"$label\" was not scheduled.")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Android is blocking exact alarms, so \"$label\" was NOT scheduled. " +
                        "Turn on Settings > Apps > Leahcim > Alarms & reminders."
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification id is the hash of a label-based string, so a repeated failure for the
        // same label replaces the earlier warning instead of stacking.
        nm.notify("reminder-failed-$label".hashCode(), notification)
    }

    /**
     * Schedules the reminder alarm [reminder]'s delay from now.
     * Returns true if the alarm was set, false if exact alarms are not permitted
     * (caller should direct the user to grant the special access).
     *
     * The pending-intent request code is derived from the current time so that separate
     * reminders get distinct pending intents.
     * Uses [AlarmManager.setExactAndAllowWhileIdle] (survives Doze) and does NOT allow a near-exact
     * fallback since reminders need to fire at the stated time.
     */
    fun schedule(context: Context, reminder: ParsedReminder): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // canScheduleExactAlarms exists only from API 31; below that no special grant is checked
        // and scheduling proceeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Caller surfaces the failure + a granting path. Don't silently "succeed".
            return false
        }

        ReminderReceiver.ensureChannel(context)

        // Two calls in the same millisecond get the same code, so the second reuses the first
        // pending intent and replaces its extras.
        val requestCode = System.currentTimeMillis().toInt()
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("label", reminder.label)
            putExtra("request_code", requestCode)
        }
        // FLAG_UPDATE_CURRENT makes a matching pending intent take the new extras; FLAG_IMMUTABLE
        // is required on API 31 and above.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The delay is added to wall-clock now, so a delay of 600000 fires ten minutes after this
        // call.
        val triggerAt = System.currentTimeMillis() + reminder.delayMillis
        // RTC_WAKEUP fires even if the device dozed.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        return true
    }

    /**
     * Arms one reminder alarm at epoch [triggerAt] labeled [label], using the same exact+idle
     * pattern as [schedule]. The request code, a hash of the label and slot, keeps codes distinct
     * per label and slot.
     *
     * Returns true if armed; if exact alarms are blocked, posts the "NOT set" warning and
     * returns false.
     */
    private fun arm(context: Context, triggerAt: Long, label: String): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !alarmManager.canScheduleExactAlarms()) {
            warnCannotSchedule(context, label)
            return false
        }
        ReminderReceiver.ensureChannel(context)
        // A hash of the label and the trigger time in whole seconds, so each slot of each label has
        // its own pending intent (and notification id), while arming the same slot again reuses and
        // updates the existing one instead of adding a second alarm.
        val requestCode = "$label@${triggerAt / 1000L}".hashCode()
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("label", label)
            putExtra("request_code", requestCode)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        return true
    }

    // SharedPreferences file holding the persisted reminder batches.
    private const val PREFS_NAME = "leahcim_reminder_batches"

    /** Persists a batch of reminders for [label] (the first at epoch [startEpochMillis], then
     * every [intervalMillis] through [endEpochMillis]) and arms every slot still in the future.
     *
     * Returns the number of alarms armed.
     */
    fun scheduleBatch(
        context: Context,
        startEpochMillis: Long,
        intervalMillis: Long,
        endEpochMillis: Long,
        label: String,
    ): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A random UUID becomes the batch id and the prefix of its keys, such as id_label and
        // id_interval, so two batches saved in the same millisecond keep separate entries.
        val id = java.util.UUID.randomUUID().toString()
        prefs.edit()
            .putString("${id}_label", label)
            .putLong("${id}_start", startEpochMillis)
            .putLong("${id}_interval", intervalMillis)
            .putLong("${id}_end", endEpochMillis)
            .putStringSet("batch_ids", (prefs.getStringSet("batch_ids", emptySet()) ?: emptySet()) + id)
            .apply()
        // The batch is saved before arming, so it is stored even when exact alarms are blocked and
        // nothing gets armed.
        return rearmBatch(context, startEpochMillis, intervalMillis, endEpochMillis, label)
    }

    /** Arms every slot of the batch that lies in the future; returns how many were armed. */
    private fun rearmBatch(
        context: Context,
        startEpochMillis: Long,
        intervalMillis: Long,
        endEpochMillis: Long,
        label: String,
    ): Int {
        var armed = 0
        val now = System.currentTimeMillis()
        var t = startEpochMillis
        // Slots run start, start + interval, and so on up to and including end; start at minute 0,
        // interval 30 and end at minute 60 gives three slots, and at minute 40 only the last is
        // armed.
        while (t <= endEpochMillis) {
            // Past slots never reach arm. When exact alarms are blocked, arm posts its warning
            // once per future slot, and each warning replaces the one before because the
            // notification id depends only on the label.
            if (t > now && arm(context, t, label)) armed++
            t += intervalMillis
        }
        return armed
    }

    /** Re-arms the future slots of every persisted batch from SharedPreferences. */
    fun rearmPersistedBatches(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If no batch id set exists, the default empty set is returned and the loop does nothing.
        val ids = prefs.getStringSet("batch_ids", emptySet()) ?: return
        for (id in ids) {
            // Entries with a missing label are skipped and left in storage.
            val label = prefs.getString("${id}_label", null) ?: continue
            val start = prefs.getLong("${id}_start", -1L)
            val interval = prefs.getLong("${id}_interval", -1L)
            val end = prefs.getLong("${id}_end", -1L)
            // Requiring a positive interval also keeps rearmBatch's loop from never advancing;
            // batches whose end has passed stay stored and simply arm nothing.
            if (start >= 0 && interval > 0 && end >= 0) {
                rearmBatch(context, start, interval, end, label)
            }
        }
    }
}
