/*
 * Renders the approval-key part of the delegate screen as a Compose column. When no key is
 * registered, a button creates a device key if there is none yet and sends its public part through
 * the client. The fingerprint that comes back goes into shared state so it can be shown for
 * reading aloud and copied. Messages and the status go into MutableState holders owned by the
 * caller, so results appear when the screen recomposes.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DelegateColumnContent(
    status: DelegateStatus,
    scope: CoroutineScope,
    client: LeahcimClient,
    clipboard: ClipboardManager,
    msgState: MutableState<String>,
    myFpState: MutableState<String>,
    stState: MutableState<DelegateStatus?>,
) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("My approval key", fontWeight = FontWeight.Bold)
            // Once the status reports the key as registered, the setup button and the fingerprint
            // are hidden, even if a fingerprint is still held in state.
            if (status.keyRegistered) {
                Text("Set up and confirmed by Peter.")
            } else {
                Text("Do this once, with Peter next to you. Then read him the code.")
                Button(onClick = {
                    scope.launch {
                        // Key creation and the request share one runCatching, so an exception from
                        // either one sets the failure message and leaves the fingerprint
                        // unchanged. A null or blank reply also counts as a failed send.
                        runCatching {
                            val pub = ApprovalKeystore.createIfMissing()
                            client.delegateRequestKey(pub)
                        }.onSuccess { fp ->
                            if (fp.isNullOrBlank()) msgState.value = "Couldn't send the key." else myFpState.value = fp
                        }.onFailure { msgState.value = "Couldn't set up the key: ${it.message}" }
                        // This runs after both success and failure, so the shown status always
                        // matches the server afterwards.
                        refresh(client, stState, msgState)
                    }
                }) { Text("Set up on this device") }

                if (myFpState.value.isNotBlank()) {
                    Text("Read this to Peter:")
                    Text(
                        myFpState.value,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(myFpState.value))
                        msgState.value = "Code copied."
                    }) { Text("Copy") }
                }
            }
        }
}
