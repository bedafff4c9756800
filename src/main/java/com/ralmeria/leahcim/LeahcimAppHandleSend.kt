/*
 * Dispatches a message typed in the chat. A text-only reminder phrase ("remind me in ten minutes
 * to stretch") is scheduled on the device once notifications are allowed, and the outcome is
 * noted in the chat as a system message. Everything else goes to the server, and the reply is
 * spoken when voice out is on at the moment it arrives.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.net.Uri

fun leahcimAppHandleSend(
    vm: ChatViewModel,
    notifPermission: (() -> Unit) -> Unit,
    voice: VoiceEngine,
    context: Context,
    text: String,
    imgs: List<Uri>,
) {
    val reminder = if (imgs.isEmpty()) TimerParser.parse(text) else null
    if (reminder != null) {
        notifPermission {
            vm.messages.add(ChatMessage(sender = Sender.USER, text = text))
            val note = if (ReminderScheduler.schedule(context, reminder)) {
                "Reminder set for ${TimerParser.describeDelay(reminder.delayMillis)} from now: ${reminder.label}"
            } else {
                "Reminder NOT set: Android is blocking exact alarms. Allow Alarms & reminders for Leahcim in Settings."
            }
            vm.messages.add(ChatMessage(sender = Sender.SYSTEM, text = note))
        }
    } else {
        vm.send(text, imgs) { reply -> if (vm.prefs.voiceOutEnabled) voice.speak(reply) }
    }
}
