/*
 * Receives the reminder alarms that ReminderScheduler arms and shows each one's label as a
 * high-priority notification on the "leahcim_reminders" channel, with the alarm's request code as
 * the notification id. After a reboot (BOOT_COMPLETED) it re-arms the saved reminder batches
 * instead, because Android drops every alarm when the phone restarts.
 */
package com.ralmeria.leahcim

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            ReminderScheduler.rearmPersistedBatches(context)
            return
        }
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Reminder")
            .setContentText(intent.getStringExtra("label"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(intent.getIntExtra("request_code", 0), notification)
    }

    companion object {
        private const val CHANNEL = "leahcim_reminders"

        /** Creates the reminders channel the first time; later calls return at once. */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Reminders you asked Leahcim to set." },
            )
        }
    }
}
