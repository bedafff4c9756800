/*
 * Sends one test command to this phone (the default target) from the Settings tests card, and
 * writes the outcome into the caller's status state. The request runs in the caller's scope, so it
 * is cancelled with the screen.
 */
package com.ralmeria.leahcim

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends [action] as "settings-test" and reports "Sent <action>." or "Couldn't send: <msg>". */
fun sendTestCommand(scope: CoroutineScope, client: LeahcimClient, status: MutableState<String>, action: String) {
    scope.launch {
        runCatching { client.sendCommand(action, "settings-test") }
            .onSuccess { status.value = "Sent $action." }
            .onFailure { status.value = "Couldn't send: ${it.message}" }
    }
}
