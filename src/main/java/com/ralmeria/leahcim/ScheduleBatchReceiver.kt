/*
 * Receives a broadcast carrying start, interval, end and label extras and passes them to
 * ReminderScheduler.scheduleBatch, dropping any broadcast whose numbers are missing or invalid.
 */
package com.ralmeria.leahcim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduleBatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val start = intent.getLongExtra("start", -1L)
        val interval = intent.getLongExtra("interval", -1L)
        val end = intent.getLongExtra("end", -1L)
        val label = intent.getStringExtra("label") ?: "Reminder"
        // A missing long extra reads as -1, so an absent start or end, or a zero or negative
        // interval, is ignored silently.
        if (start < 0 || interval <= 0 || end < 0) return
        ReminderScheduler.scheduleBatch(context, start, interval, end, label)
    }
}
