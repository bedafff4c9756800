/*
 * Shows a screen of buttons that each ask the other phone, through the client, to speak a line out
 * loud, plus a field for typing a custom line. Every button goes through the local send helper,
 * which starts a coroutine, calls sendCommand with an action, the sender id and the text, then
 * writes the outcome into the status line. The busy and status flags are shared by all buttons.
 * Busy turns every send button off until the current request finishes.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Ways to get his attention. Every button here makes his phone speak a line
 * out loud, even if it is on silent. You can also type your own line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReachScreen(client: LeahcimClient, senderId: String, onBack: () -> Unit) {
    // The scope is tied to this composable, so a send still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // An empty status hides the status line entirely; see the isNotBlank check below.
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var custom by remember { mutableStateOf("") }

    // Sends one command to his phone and reports the outcome in the status line.
    fun send(action: String, message: String, label: String) {
        // Busy is set before the coroutine starts, so the buttons are already off on the next
        // recomposition and a quick double tap cannot start a second send.
        busy = true
        scope.launch {
            // Any exception from sendCommand is caught here and shown as its message rather than
            // crashing the screen.
            runCatching { client.sendCommand(action, senderId, message) }
                .onSuccess { status = "Sent — $label" }
                .onFailure { status = "Couldn't send: ${it.message}" }
            // Busy is cleared after both success and failure, so the buttons always come back on.
            busy = false
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Reach him") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (status.isNotBlank()) {
                Text(status, style = MaterialTheme.typography.bodyMedium)
            }

            Text(
                "These make his phone speak out loud, even if it is on silent.",
                style = MaterialTheme.typography.bodySmall,
            )

            // The preset line and the custom line both use the "attention" action and differ only
            // in the text sent.
            Button(
                onClick = { send("attention", "Daniel, your wife needs you.", "your wife needs you") },
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
            ) { Text("Your wife needs you") }

            Button(
                onClick = { send("find", "Daniel, I'm over here.", "find his phone") },
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
            ) { Text("Find his phone") }

            HorizontalDivider()

            Text(
                "Say something else",
                fontWeight = FontWeight.Bold,
            )
            OutlinedTextField(
                value = custom,
                onValueChange = { custom = it },
                label = { Text(
                    "What should his phone say?",
                ) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The typed text stays in the field after sending, so the same line can be sent again.
            Button(
                onClick = { send("attention", custom, "your message") },
                enabled = !busy && custom.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth(),
            ) { Text("Say it with his phone") }

            // The sender id is the same value passed with every command.
            Text(
                "Sending as: $senderId",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
