/*
 * Renders one approval request as a padded card of labelled texts (kind, title, what, why, and
 * then either the command or the raw detail) above an approve and a deny button. All mutable state
 * arrives as shared MutableState holders: busy gates both buttons, while status and pending are
 * passed on to the action functions with the client and scope. Because busy.value is read during
 * composition, both buttons re-enable once it is set back to false.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApprovalActionsContent(
    private val request: ApprovalRequest,
    private val explanation: ApprovalExplanation,
    private val activity: FragmentActivity,
    private val scope: CoroutineScope,
    private val client: LeahcimClient,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val pending: MutableState<List<ApprovalRequest>>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(request.kind.uppercase(), style = MaterialTheme.typography.labelSmall)
            // A read-only explanation replaces the request summary with a fixed title.
            Text(if (explanation.readOnly) "Read-only check" else request.summary, fontWeight = FontWeight.Bold)
            Text("WHAT WILL HAPPEN", style = MaterialTheme.typography.labelSmall)
            Text(explanation.what, style = MaterialTheme.typography.bodyMedium)
            Text("WHY LEAHCIM WANTS TO RUN IT", style = MaterialTheme.typography.labelSmall)
            Text(explanation.why, style = MaterialTheme.typography.bodyMedium)
            // The command wins over detail, so detail shows only when the command is blank, and
            // neither section appears when both are blank.
            if (explanation.exactCommand.isNotBlank()) {
                Text("EXACT COMMAND", style = MaterialTheme.typography.labelSmall)
                Text(
                    explanation.exactCommand.take(6_000),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (request.detail.isNotBlank()) {
                Text("DETAIL", style = MaterialTheme.typography.labelSmall)
                Text(
                    request.detail.take(6_000),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = { approveWithFingerprint(activity, status, scope, busy, client, pending, request) },
                    enabled = !busy.value
                ) { Text("Biometric to approve") }
                OutlinedButton(
                    onClick = {
                        // Mark busy before the coroutine starts so both buttons disable immediately
                        busy.value = true
                        scope.launch { denyApproval(client, request, status, pending, busy) }
                    },
                    enabled = !busy.value
                ) { Text("Deny") }
            }
        }
    }
}
