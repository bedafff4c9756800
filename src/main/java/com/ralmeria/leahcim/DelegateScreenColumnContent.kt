/*
 * Renders a notice inside a column while a recovery is pending, showing the time left before
 * approvals activate and offering a Cancel button. Pressing Cancel launches work on the caller's
 * scope, which turns the delegate switch off, writes the outcome into the shared msg state, and
 * then calls refresh so the caller reloads status.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DelegateScreenColumnContent(
    status: DelegateStatus,
    scope: CoroutineScope,
    client: LeahcimClient,
    msg: MutableState<String>,
    refresh: suspend () -> Unit,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Nora entered the recovery code", fontWeight = FontWeight.Bold)

        Text(
            "Her approvals turn on in " + timeText(status.recoveryWaitLeft) +
                ". Cancel now if this was not her."
        )

        // Turning the delegate switch off cancels the pending recovery.
        Button(onClick = remember(scope, client) {
            {
                scope.launch {
                    // A null reply is treated as success and shows the fixed text, while any
                    // returned string is shown as is.
                    msg.value = client.delegateSwitch(false) ?: "Cancelled."
                    // This runs after the switch call returns, in the same coroutine, so the
                    // reloaded status reflects the cancellation.
                    refresh()
                }
            }
        }) {
            Text("Cancel")
        }
    }
}
