/*
 * Shows a screen that asks a phone to ring or stop ringing by sending commands through
 * LeahcimClient. Each card press calls the local send helper, which starts a coroutine, calls
 * client.sendCommand and writes the result into the status state that the column shows at the top.
 * The status and busy states belong to this composable, and both cards share them. Because busy is
 * shared, one send in progress disables every button on the screen.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Rings a chosen phone: each press sends the `find` command (alarm) or `stop` (cancel it) to a
// target through the client, and the result is shown in the status line.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindDeviceScreen(
    client: LeahcimClient,
    senderId: String,
    onBack: () -> Unit
) {
    // The coroutines that send starts run in this composition-bound scope, so they are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Empty until the first send finishes, which keeps the status line hidden (see the isNotBlank
    // check below).
    var status by remember { mutableStateOf("") }
    // A single flag for all cards, so only one command can be in flight from this screen at a
    // time.
    var busy by remember { mutableStateOf(false) }
    // A blank or whitespace-only senderId falls back to a fixed default id. The stop button still
    // checks the raw senderId, so for "  " it shows while the fallback id is sent.
    val sender = senderId.ifBlank { "sam-phone" }

    // Sends one command and reports the outcome in the status line; buttons are disabled meanwhile.
    fun send(action: String, target: String, message: String, label: String) {
        // Set synchronously before launching, so the next recomposition disables the buttons even
        // before the request starts.
        busy = true
        scope.launch {
            // runCatching turns any exception from sendCommand into a failed Result, so a network
            // error becomes a status message instead of a crash. Arguments go in the order action,
            // sender, message, target.
            val result = runCatching { client.sendCommand(action, sender, message, target) }
            status = when {
                // The label comes from the caller, for example "ringing " plus the card name, so
                // the user sees which phone the command was for.
                result.isSuccess -> "Sent — $label." + if (action == "find") " It should sound within about 10 seconds." else ""
                else -> "Couldn't send: ${result.exceptionOrNull()?.message}"
            }
            // Reached after both success and failure, so the buttons always re-enable once the
            // attempt ends.
            busy = false
        }
    }

    // One full-width card per phone: its name, a big ring button, and a stop button when no sender
    // id is set.
    @Composable
    fun DeviceCard(name: String, target: String, ringMessage: String) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Sends "find" with this card's target id and ring message. The display name only
                // feeds the button text and the status label.
                Button(
                    onClick = { send("find", target, ringMessage, "ringing $name") },
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                ) {
                    Icon(Icons.Outlined.NotificationsActive, null, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Wake $name")
                }
                // Only offered when no sender id is set.
                if (senderId.isBlank()) {
                    // The stop command carries an empty message because only the action and the
                    // target matter for cancelling.
                    OutlinedButton(
                        onClick = { send("stop", target, "", "stopping $name") },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Stop ringing")
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Find my phone") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Drawn above the explanation so the latest outcome stays visible without scrolling.
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Plays a loud alarm, vibrates, flashes the light and fills the screen, even if the " +
                    "phone is on silent. It needs the phone to be on and online.",
                style = MaterialTheme.typography.bodySmall
            )

            // The target string, not the shown name, is what sendCommand receives to pick the
            // phone.
            DeviceCard(
                name = "Nora's phone", target = ApprovalWatchService.ELLA_QUEUE,
                ringMessage = "Nora, your phone is being found."
            )
            DeviceCard(
                name = "Leahcim phone", target = "phone",
                ringMessage = "Sam, I'm over here."
            )

            // Shows the effective sender, including the fallback, so the user can see which id the
            // commands go out under.
            Text("Sending as: $sender", style = MaterialTheme.typography.labelSmall)
        }
    }
}
