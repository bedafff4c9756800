/*
 * Gates actions behind the server passphrase and the account login. requireUnlock runs the action
 * at once when the session is unlocked; otherwise it parks the action in pendingUnlockAction and
 * opens the unlock dialog, or the set-password dialog when the server has no passphrase yet. The
 * owner of the dialogs runs the parked action after onUnlocked/onDone. requireLogin opens the
 * account screen instead of running the action when nobody is logged in.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Only one action can be parked. A second call before the user unlocks overwrites the first, so
 * only the latest action runs afterwards. Which dialog opens depends on the client's state at the
 * time of the call.
 */
fun requireUnlock(
    vm: ChatViewModel,
    pendingUnlockAction: MutableState<(() -> Unit)?>,
    showUnlockDialog: MutableState<Boolean>,
    showSetPasswordDialog: MutableState<Boolean>,
    action: () -> Unit,
) {
    if (vm.unlocked.value) {
        action()
        return
    }
    // Stored before a dialog flag is raised, so the action is already waiting when the dialog's
    // success callback fires.
    pendingUnlockAction.value = action
    if (vm.client.serverAuthConfigured) showUnlockDialog.value = true else showSetPasswordDialog.value = true
}

/**
 * Unlike requireUnlock, nothing is parked here. After logging in on the account screen, the user
 * has to trigger the action again.
 */
fun requireLogin(vm: ChatViewModel, showAccount: MutableState<Boolean>, action: () -> Unit) {
    if (vm.currentUser.value != null) action() else showAccount.value = true
}

@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

@Composable
fun UnlockDialog(vm: ChatViewModel, onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These values live only while the dialog is in the composition, so closing and reopening it
    // starts with an empty field and no error.
    var pass by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unlock") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing clears the last error, so "Wrong password" disappears as soon as the
                // entry changes.
                PasswordField(pass, "Password") { pass = it; error = null }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pass.isNotEmpty() && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // busy was set before this launch, which disables the button while the
                        // request runs, so a double tap can't send two unlocks. The scope belongs
                        // to the dialog, so leaving it cancels the request and onUnlocked is not
                        // called.
                        val ok = vm.unlock(pass)
                        busy = false
                        // On failure the typed text stays, so it can be corrected rather than
                        // retyped.
                        if (ok) onUnlocked() else error = "Wrong password"
                    }
                },
            ) { Text("Unlock") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun SetPasswordDialog(vm: ChatViewModel, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var pass by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, with the length check first. "abc" gives the length hint
    // whatever is repeated, "abcd" with "abce" gives the mismatch hint, and an empty repeat field
    // shows nothing yet.
    val hint = when {
        pass.isNotEmpty() && pass.length < 4 -> "At least 4 characters"
        repeat.isNotEmpty() && repeat != pass -> "The passwords don't match"
        else -> null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set a password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PasswordField(pass, "New password") { pass = it; error = null }
                PasswordField(repeat, "Repeat password") { repeat = it; error = null }
                (error ?: hint)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pass.length >= 4 && pass == repeat && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // Reached only with a matching password of at least 4 characters, since
                        // the button is disabled otherwise. A failure keeps both fields and shows
                        // its error in place of the hint.
                        val ok = vm.setPassword(pass)
                        busy = false
                        if (ok) onDone() else error = "Couldn't set the password"
                    }
                },
            ) { Text("Set password") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
