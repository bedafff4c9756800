/*
 * Renders a recovery-code card inside a card's column. A text field keeps the typed code in the
 * caller's codeInput state, and a button starts a coroutine that runs submitRecoveryCode with the
 * client and the shared codeInput, msg and st states. The caller
 * owns these states, so any composable reading them sees what that call writes.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Called inside a card's column as `DelegateCardContent(...)(this)`, with invoke receiving the
 * scope as an argument.
 */
internal class DelegateCardContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val client: LeahcimClient,
    private val codeInput: MutableState<String>,
    private val msg: MutableState<String>,
    private val st: MutableState<DelegateStatus?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Recovery code", fontWeight = FontWeight.Bold)
                Text(
                    "Only if Alex cannot be reached. Approvals start 30 minutes " +
                        "after, and he is alerted.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = codeInput.value,
                    onValueChange = { codeInput.value = it },
                    label = { Text("6 digits") },
                    singleLine = true,
                )
                Button(onClick = { launchRecovery(scope, client, codeInput, msg, st) }) {
                    Text("Initiate recovery")
                }
            }
        }
    }

    private fun launchRecovery(
        scope: kotlinx.coroutines.CoroutineScope,
        client: LeahcimClient,
        codeInput: MutableState<String>,
        msg: MutableState<String>,
        st: MutableState<DelegateStatus?>,
    ) {
        // The click handler returns at once, and the recovery call runs in the supplied scope,
        // ending if that scope is cancelled.
        scope.launch { submitRecoveryCode(client, codeInput, msg, st) }
    }
}
