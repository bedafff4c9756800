/*
 * Renders the approval key card and picks one of three messages from the passed DelegateStatus.
 * Confirming is the only action: the button launches confirmDelegateKey in the caller's coroutine
 * scope and hands it the client, the status and the msg state, then refreshes st. The status
 * parameter alone decides what is shown, and st is only refreshed.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ApprovalKeyCardContent(
    status: DelegateStatus,
    scope: CoroutineScope,
    client: LeahcimClient,
    msg: MutableState<String>,
    st: MutableState<DelegateStatus?>,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Mira's approval key", fontWeight = FontWeight.Bold)
        // Order matters: a registered key wins even if a pending fingerprint is still set, and the
        // blank check treats an empty or whitespace-only fingerprint as no pending key.
        when {
            status.keyRegistered -> Text(
                "Set up. Her approvals need her own fingerprint."
            )
            status.pendingKeyFingerprint.isNotBlank() -> {
                Text("Mira's phone shows this code. Confirm only if it matches exactly:")
                Text(
                    status.pendingKeyFingerprint,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The suspend call runs in scope rather than in composition, so the click handler
                // returns at once.
                Button(onClick = { scope.launch { confirmDelegateKey(client, status, msg) { refresh(client, st, msg) } } }) {
                    Text("It matches. Confirm her approval key")
                }
            }
            else -> Text(
                "Not set up. On Mira's phone, open Approvals backup and " +
                    "tap Set up my approval key."
            )
        }
    }
}
