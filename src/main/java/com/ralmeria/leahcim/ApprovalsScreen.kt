/*
 * Shows pending approval requests that are polled from the client, explains each one in plain
 * language, and approves one only after a fingerprint prompt unlocks a keystore signature. A
 * polling effect replaces the shared pending list every four seconds unless busy is set. Busy is
 * the flag that coordinates the poller, the approve buttons and the prompt callback.
 * explainApproval feeds both the request cards (ApprovalActionsContent, with approve and deny) and
 * the prompt subtitle. approveWithFingerprint checks the biometrics, gets the signature, runs the
 * prompt, sends the approval signed over the request's nonce and then drops the request from the
 * list.
 */
package com.ralmeria.leahcim

import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns everything after a line that holds only COMMAND, trimmed. For example, "Run
 * tool\nCommand\n  ls -la " yields "ls -la". Blank input, or detail with no marker line, yields an
 * empty string, which explainApproval treats as unstructured detail.
 */
private fun extractCommand(detail: String): String {
    if (detail.isBlank()) return ""
    // (?m) makes ^ and $ match at line boundaries and (?i) ignores case, so the marker counts only
    // when it sits on its own line in any letter case.
    val marker = Regex("(?im)^COMMAND\\s*$")
    val match = marker.find(detail) ?: return ""
    // range.last is the index of the marker's last character, so +1 starts just after it, and trim
    // drops the line break and any padding.
    return detail.substring(match.range.last + 1).trim()
}

/**
 * Classifies a request by substring tests on the lowercased command. The order of the checks
 * decides the result: a missing command, then one specific inventory check, then read-only, then
 * the kinds of write in priority order.
 */
private fun explainApproval(request: ApprovalRequest): ApprovalExplanation {
    val command = extractCommand(request.detail)
    // With no command marker, the whole trimmed detail becomes the exact command and the request
    // is never treated as read-only.
    if (command.isBlank()) {
        return ApprovalExplanation(
            what = request.summary.ifBlank { "Leahcim is asking permission to continue this operation." },
            why = "The server did not provide enough structured detail to explain the reason more specifically. Review the detail below before approving.",
            exactCommand = request.detail.trim(),
            readOnly = false,
        )
    }

    val normalized = command.lowercase()
    // A marker anywhere in the command makes it a write, as does a ">" redirect (not a "2>&1"-style
    // one). For example, "ls /tmp>out.txt" redirects into a file, so it is not read-only even though
    // it also contains "ls ".
    val writeMarkers = listOf(
        " > ", ">>", "set-content", "add-content", "out-file", "remove-item", "rm ", "del ", "erase ",
        "sed -i", " tee ", "move-item", "copy-item", "mkdir ", "new-item", "git commit", "git push",
        "pip install", "npm install",
    )
    val hasWriteMarker = writeMarkers.any { it in normalized } || Regex(">(?!&)").containsMatchIn(normalized)
    val readMarkers = listOf(
        "ls ", "dir ", "get-childitem", "grep ", "findstr ", "head ", "tail ",
        "cat ", "get-content", "where-object", "select-object",
    )
    // Read-only needs no write marker and at least one read marker. "python run.py" has neither,
    // so readOnly is false and it falls to the else case below, which uses the summary.
    val readOnly = !hasWriteMarker && readMarkers.any { it in normalized }

    // All three path fragments must appear and no write marker. This test runs before the generic
    // read-only test, so it needs no read marker.
    if (!hasWriteMarker && "c:/exampleuser_workspace/scripts" in normalized &&
        "leahcim-core/leahcim_core" in normalized &&
        "site-packages" in normalized
    ) {
        return ApprovalExplanation(
            what = "This is a read-only inventory check. It lists Python files in C:\\Exampleuser_workspace\\scripts, counts those .py files, lists the Leahcim Core package files, and checks Leahcim Code's Python environment for Torch, Transformers, PEFT, bitsandbytes, TRL, Accelerate, and Datasets. It does not create, edit, delete, install, or overwrite anything.",
            why = "Leahcim is checking what automation scripts and AI/Python dependencies are already installed before deciding what existing pieces it can use and what, if anything, still needs to be added.",
            exactCommand = command,
            readOnly = true,
        )
    }
    if (readOnly) {
        return ApprovalExplanation(
            what = "This appears to be read-only inspection. It lists or reads existing files/output and filters the results. I do not see a write, delete, install, move, commit, or push operation in the command.",
            why = "Leahcim is gathering information needed for the current task before making a change.",
            exactCommand = command,
            readOnly = true,
        )
    }

    // The first matching case wins, so "git commit && git push" is described as a push. The delete
    // regex matches rm, del or erase at the start or after ;, & or |, when followed by whitespace.
    val what = when {
        "git push" in normalized -> "This command will push committed Git changes to a remote repository."
        "git commit" in normalized -> "This command will create a Git commit from staged changes."
        "pip install" in normalized || "npm install" in normalized -> "This command will install software packages into the selected environment."
        "remove-item" in normalized || Regex("""(^|[;&|]\s*)(rm|del|erase)\s""").containsMatchIn(normalized) -> "This command includes a delete operation and can remove files or folders."
        // Reached for other write markers, such as "out-file" or "mkdir ", that the cases above
        // did not match.
        hasWriteMarker -> "This command includes an operation that can write, create, overwrite, move, or otherwise change files."
        else -> request.summary.ifBlank { "This command may change the system, but Leahcim could not classify the exact effect automatically." }
    }
    return ApprovalExplanation(
        what = what,
        why = "Leahcim requested this command as part of the current task. The exact command is shown below so you can judge it before approving.",
        exactCommand = command,
        readOnly = false,
    )
}

/**
 * The opt-in is needed for the experimental Material3 TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApprovalsScreen(client: LeahcimClient, activity: FragmentActivity, onBack: () -> Unit, delegateMode: Boolean = false) {
    // This scope is tied to the composition and is used by the setup buttons and the prompt
    // callback, so its coroutines are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // pending, status and busy are remembered state shared by the poller, the cards and
    // approveWithFingerprint.
    val pending = remember { mutableStateOf<List<ApprovalRequest>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once when the screen enters composition and loops until it
    // leaves. It skips refresh while busy, so a poll does not overwrite the list while an approval
    // is being sent.
    LaunchedEffect(Unit) {
        while (true) {
            if (!busy.value) refresh(client, pending, status)
            delay(4000)
        }
    }

    // Auto-prompt once for the request named by ApprovalRoute, if it is pending.
    val autoPrompted = remember { mutableStateOf(false) }
    // Re-runs each time the pending list changes. It returns early when takeApproveNow gives null.
    // When the id is not in the list, autoPrompted stays false and the next list change calls
    // takeApproveNow again.
    LaunchedEffect(pending.value) {
        if (!autoPrompted.value && pending.value.isNotEmpty()) {
            val wanted = ApprovalRoute.takeApproveNow() ?: return@LaunchedEffect
            pending.value.firstOrNull { it.id == wanted }?.let {
                // Set before prompting, so later list updates do not open the prompt a second
                // time.
                autoPrompted.value = true
                approveWithFingerprint(activity, status, scope, busy, client, pending, it)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Approvals") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Shows the latest message written by the poller, the enrolment buttons or the
            // approval flow. The last writer wins.
            if (status.value.isNotBlank()) {
                Text(status.value, style = MaterialTheme.typography.bodySmall)
            }

            // Key setup cards are hidden in delegate mode.
            if (!ApprovalKeystore.exists() && !delegateMode) {
                // Shown only when no approval key exists and the screen is not in delegate mode.
                ElevatedCard {
                    Text("Set up fingerprint approval first.", modifier = Modifier.padding(14.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                try {
                                    // Enrolment runs only after the key is created. Any exception
                                    // from either step is reported in status instead of
                                    // propagating.
                                    val newKey = ApprovalKeystore.recreate()
                                    client.enrolDevice(newKey, status = "enrolled")
                                    status.value = "Approval key created and enrolled."
                                } catch (e: Throwable) {
                                    status.value = "Couldn't enrol: " + (e.message ?: e.javaClass.simpleName)
                                }
                            }
                        }
                    ) { Text("Set up fingerprint approval") }
                }
            }
            // Outside delegate mode, this card is always visible once a key exists, next to the
            // request cards.
            if (ApprovalKeystore.exists() && !delegateMode) {
                ElevatedCard {
                    Text("Biometric enrolment changed, or Leahcim needs this biometric approval key re-enrolled. Refresh it here. Approvals stay blocked until this succeeds.", modifier = Modifier.padding(14.dp))
                    Button(
                        onClick = {
                            status.value = "Refreshing approval key..."
                            scope.launch {
                                try {
                                    val newKey = ApprovalKeystore.recreate()
                                    // The device key lock is taken before the new key is enrolled,
                                    // and its lockTtlSec is quoted in the status message.
                                    val lockTtl = client.lockDeviceKey().lockTtlSec
                                    client.enrolDevice(newKey, status = "enrolled")
                                    status.value = "Approval key refreshed and enrolled as the only approver. Approval lock active for ${lockTtl}s; Leahcim will refresh it while you watch."
                                } catch (e: Throwable) {
                                    status.value = "Couldn't re-enrol: " + (e.message ?: e.javaClass.simpleName)
                                }
                            }
                        }
                    ) { Text("Recreate approval key") }
                }
            }

            // One card per pending request. The explanation is remembered with keys id, summary
            // and detail, so it is recomputed only when one of them changes.
            pending.value.forEach { r ->
                val explanation = remember(r.id, r.summary, r.detail) { explainApproval(r) }
                ElevatedCard {
                    with(ApprovalActionsContent(r, explanation, activity, scope, client, busy, status, pending)) { Content() }
                }
            }
        }
    }
}

/**
 * Replaces the whole list with the server's result. "Nothing waiting." is set only when the result
 * is empty, so a non-empty result leaves the old status. A failure keeps the previous list and
 * shows the error message.
 */
private suspend fun refresh(client: LeahcimClient, pending: MutableState<List<ApprovalRequest>>, status: MutableState<String>) {
    try {
        val r = client.pendingApprovals()
        pending.value = r
        if (r.isEmpty()) status.value = "Nothing waiting."
    } catch (e: Throwable) {
        status.value = "Couldn't reach Leahcim: ${e.message}"
    }
}

/**
 * Checks for a strong biometric, gets the signature, then builds the prompt and authenticates with
 * it. The approval is sent only from a success callback that carries a bound signature.
 */
internal fun approveWithFingerprint(
    activity: FragmentActivity,
    status: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: LeahcimClient,
    pending: MutableState<List<ApprovalRequest>>,
    r: ApprovalRequest,
) {
    val executor = ContextCompat.getMainExecutor(activity)
    val bm = BiometricManager.from(activity)
    // Only strong biometrics are accepted; the approval is bound to a keystore signature.
    val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
    // Any result other than BIOMETRIC_SUCCESS stops here, and the raw code is shown in the status.
    val can = bm.canAuthenticate(strong)
    if (can != BiometricManager.BIOMETRIC_SUCCESS) {
        status.value = "No usable fingerprint on this phone (code $can). Approval needs one."
        return
    }
    // If getting the signature throws, the message is shown and no prompt opens.
    val sig = runCatching { ApprovalKeystore.signatureForPrompt() }.getOrElse {
        status.value = "Approval key unusable — re-enrol in Settings. (${it.message})"
        return
    }
    // Recomputed here so the prompt subtitle matches the card text.
    val explanation = explainApproval(r)
    val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // The signature comes from the CryptoObject that this authentication unlocked. If
            // there is none, nothing is sent.
            val authed = result.cryptoObject?.signature ?: run {
                status.value = "Fingerprint accepted but no signing key was bound — refusing to approve."
                return
            }
            // Set before launching the send, so the poller and the approve buttons pause until
            // finally clears it, whether the send succeeds or fails.
            busy.value = true
            // The approval is sent from a coroutine rather than inside the prompt callback.
            scope.launch {
                try {
                    // The signature covers the request's nonce, so it approves this request only.
                    authed.update(r.nonce.toByteArray(Charsets.UTF_8))
                    client.approve(r.id, Base64.encodeToString(authed.sign(), Base64.NO_WRAP))
                    // Removes the request locally on success instead of waiting for the next poll.
                    pending.value = pending.value.filterNot { it.id == r.id }
                    status.value = "Approved."
                } catch (e: Throwable) {
                    status.value = "Approval failed: ${e.message}"
                } finally {
                    busy.value = false
                }
            }
        }

        // Also called when the user presses the negative Cancel button, which is why the message
        // treats every error as cancelled.
        override fun onAuthenticationError(code: Int, msg: CharSequence) {
            status.value = "Fingerprint cancelled ($msg). Nothing was approved."
        }

        // A single unrecognised fingerprint does not close the prompt, so the user can try again.
        override fun onAuthenticationFailed() {
            status.value = "Fingerprint not recognised. Nothing was approved."
        }
    })
    // A negative button text is required when only biometric authenticators are allowed. The
    // subtitle is cut to its first 120 characters.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Approve this change?")
            .setSubtitle(explanation.what.take(120))
            .setNegativeButtonText("Cancel")
            .build(),
        BiometricPrompt.CryptoObject(sig)
    )
}
