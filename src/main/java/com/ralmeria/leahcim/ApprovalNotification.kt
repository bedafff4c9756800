/*
 * Posts the "Approval needed" notification for one pending request. Tapping it opens MainActivity
 * with the request's approval_id; its Approve action adds approve_now so the app prompts for the
 * fingerprint at once (ApprovalRoute reads both). The two PendingIntents get different request
 * codes, since Android would otherwise treat them as one and drop the second's extras. The
 * notification id comes from the request id, so a repeated alert for it replaces the first.
 */
package com.ralmeria.leahcim

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object ApprovalNotification {

    fun show(context: Context, id: String, summary: String, channel: String) {
        val code = id.hashCode()
        val open = activityIntent(context, id, approveNow = false, requestCode = code * 2)
        val approve = activityIntent(context, id, approveNow = true, requestCode = code * 2 + 1)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Approval needed")
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(open)
            .addAction(0, "Approve", approve)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(code, notification)
    }

    private fun activityIntent(context: Context, id: String, approveNow: Boolean, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("approval_id", id)
        if (approveNow) intent.putExtra("approve_now", true)
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
