/*
 * Shows a phone alarm keypad that polls the alarm through LeahcimClient and sends disarm or arm
 * requests with a typed PIN. A LaunchedEffect loop reads the state every five seconds, and send()
 * launches one request at a time in the screen's coroutine scope. Both paths pass the response
 * through applyResult, which updates the shared alarm and lockedFor states. Those states drive the
 * label, its colour and the lockout line. The busy flag stops polls while a request is pending,
 * and together with lockedFor it disables every key and button.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-app alarm keypad: live state, the on-screen numeric keypad,
 * Disarm / Arm Away / Arm Home.
 *
 * The typed PIN is cleared from its field as soon as a request is sent.
 */
@Composable
fun AlarmScreen(client: LeahcimClient, onBack: () -> Unit) {
    // The scope belongs to this composition, so a request launched by send() is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The starting value "checking..." shows as grey "CHECKING..." until the first successful poll
    // replaces it.
    val alarm = remember { mutableStateOf("checking...") }
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Lockout remaining in seconds, as last reported by the server. Any value above zero disables
    // the keypad and all three buttons.
    val lockedFor = remember { mutableStateOf(0) }

    // Live state + lockout time, refreshed every 5 s.
    LaunchedEffect(Unit) {
        while (true) {
            // No poll is sent while an action is pending. The next attempt comes on the following
            // five-second tick.
            if (!busy.value) {
                try {
                    val r = client.alarmState()
                    // A non-200 poll only sets the message and leaves the shown state and lockout
                    // as they were.
                    if (r.status == 200) applyResult(alarm, lockedFor, r)
                    else message.value = "Can't reach the alarm (${r.status})."
                } catch (_: Throwable) {
                    message.value = "Can't reach the server."
                }
            }
            delay(5_000)
        }
    }

    // Unlisted states fall through to their raw value in upper case, e.g. "unavailable" becomes
    // "UNAVAILABLE".
    val stateLabel = when (alarm.value) {
        "disarmed" -> "DISARMED"
        "armed_home" -> "ARMED - HOME"
        "armed_away" -> "ARMED - AWAY"
        "armed_night" -> "ARMED - NIGHT"
        "pending" -> "ENTRY DELAY"
        "triggered" -> "ALARM GOING OFF"
        "arming" -> "ARMING..."
        else -> alarm.value.uppercase()
    }
    // Anything not listed, including every armed, arming and pending state, is shown in orange.
    val stateColour = when (alarm.value) {
        "disarmed" -> Color(0xFF2ECC40)
        "triggered" -> Color(0xFFFF4136)
        "checking...", "unknown", "unavailable" -> Color.Gray
        else -> Color(0xFFFF851B)
    }

    /** Fire one action with the currently typed PIN, then clear the field. */
    fun send(action: String) {
        // Drops the press if an action is already pending. The buttons are also disabled then, so
        // this catches a second tap before recomposition.
        if (busy.value) return
        // A PIN shorter than 4 digits is kept in the field so the user can finish typing.
        if (pin.value.length < 4) { message.value = "Enter your PIN first."; return }
        busy.value = true
        message.value = ""
        // The PIN is copied before the field is cleared, because the coroutine runs later and must
        // still carry it.
        val code = pin.value
        pin.value = "" // never retained, success or failure
        scope.launch {
            val result = try {
                client.alarmAction(action, code)
            } catch (_: Throwable) {
                null
            }
            // busy is cleared whatever the outcome, which re-enables the keypad unless the result
            // sets a lockout.
            busy.value = false
            if (result == null) {
                // No HTTP response at all.
                message.value = "No answer from the server. Nothing was changed."
            } else {
                // This also runs for refusals, so a "locked" reply fills lockedFor at once and
                // disables input without waiting for the next poll.
                applyResult(alarm, lockedFor, result)
                // Success messages are picked from the action sent. Any action other than disarm
                // or arm_away reads "Armed Home.".
                message.value = if (result.status == 200) {
                    when (action) {
                        "disarm" -> "Disarmed."
                        "arm_away" -> "Armed Away."
                        else -> "Armed Home."
                    }
                } else when (result.error) {
                    "wrong_code" -> "Wrong PIN. ${result.triesLeft} ${if (result.triesLeft == 1) "try" else "tries"} left."
                    "locked" -> "Locked after too many wrong PINs. Try again in ${(result.lockedSeconds + 59) / 60} min."
                    "home_assistant_unreachable" -> "Can't reach the alarm. Nothing was changed."
                    "panel_unavailable" -> "The keypad is offline, so nothing was armed."
                    "invalid_code_format" -> "Enter your PIN (digits only)."
                    else -> "Refused (${result.status})."
                }
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Alarm") }, navigationIcon = { BackButton(onBack) }) },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Big state line
            Text(stateLabel, color = stateColour, fontSize = 30.sp, fontWeight = FontWeight.Bold)

            // Code entry: one masked dot per typed digit, in a fixed-height row.
            Row(
                modifier = Modifier.height(18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one dot per digit, so the PIN itself is never rendered.
                repeat(pin.value.length) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(MaterialTheme.colorScheme.onSurface, CircleShape),
                    )
                }
            }

            // A blank message takes no space in the column.
            if (message.value.isNotBlank()) {
                Text(message.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (lockedFor.value > 0) {
                // Rounds up the same way, e.g. 90 s gives (90+59)/60 = 2 min.
                val mins = (lockedFor.value + 59) / 60
                Text("Keypad locked for about $mins min.", color = Color(0xFFFF4136))
            }

            // On-screen numeric keypad 1-2-3 / 4-5-6 / 7-8-9 / C-0-<
            val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "<"))
            for (row in rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    for (key in row) {
                        // Each key is a 72 dp circle. Its click is disabled under the same busy
                        // and lockout rule as the action buttons.
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                                .clickable(enabled = !busy.value && lockedFor.value == 0) {
                                    // C empties the field. The back arrow on an empty field leaves
                                    // it empty, and digits past 12 are ignored.
                                    when (key) {
                                        "C" -> pin.value = ""
                                        "<" -> pin.value = pin.value.dropLast(1)
                                        else -> if (pin.value.length < 12) pin.value = pin.value + key
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text(key, fontSize = 26.sp) }
                    }
                }
            }

            // Actions: Disarm as the main button, the two arm modes below it.
            Button(
                onClick = { send("disarm") },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy.value && lockedFor.value == 0,
                shape = RoundedCornerShape(12.dp),
            ) { Text("Disarm") }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both arm buttons take weight 1f, so they split the row's width equally.
                OutlinedButton(
                    onClick = { send("arm_away") },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && lockedFor.value == 0,
                ) { Text("Arm Away") }
                OutlinedButton(
                    onClick = { send("arm_home") },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && lockedFor.value == 0,
                ) { Text("Arm Home") }
            }
        }
    }
}

/**
 * A blank state keeps the last known one. lockedSeconds is always copied, so a reply reporting 0
 * lifts the lockout.
 */
private fun applyResult(
    alarm: MutableState<String>,
    lockedFor: MutableState<Int>,
    r: LeahcimClient.AlarmResult,
) {
    if (r.state.isNotBlank()) alarm.value = r.state
    lockedFor.value = r.lockedSeconds
}
