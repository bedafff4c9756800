/*
 * Renders the delegate settings screen: it polls LeahcimClient for a DelegateStatus every five
 * seconds and draws one of two layouts, chosen by isEllaPhone. The owner side has cards for
 * signing out, recovery confirmation, device-fix approval and minting recovery codes. The other
 * side has cards for the job description, the fingerprint display and first-time registration.
 * Every button launches a coroutine that calls one client method, turns success or failure into
 * the shared msg line, then calls refresh so the status updates without waiting for the next poll.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Formats a duration in whole seconds as hours and minutes, dropping leftover seconds and omitting
 * the hour part when it is zero. For example, 7500 gives h = 2 and m = 5, so "2h 5m". An input of
 * 59 gives "0m", and 21600 gives "6h 0m".
 */
internal fun timeText(seconds: Int): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    return (if (h > 0) "${h}h " else "") + "${m}m"
}

/**
 * Fetches the current status into [statusState]. Any failure is shown in [msg] instead, and the
 * status keeps its previous value.
 */
internal suspend fun refresh(client: LeahcimClient, statusState: MutableState<DelegateStatus?>, msg: MutableState<String>) {
    runCatching { client.delegateStatus() }
        .onSuccess { statusState.value = it }
        .onFailure { msg.value = "Couldn't reach Leahcim: ${it.message}" }
}

/**
 * Top-level composable for the delegate screen. onOpenApprovals is shown only on the isEllaPhone
 * layout, and only once the status reports active. onBack is wired to the close icon in the top
 * bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DelegateScreen(
    client: LeahcimClient,
    isEllaPhone: Boolean,
    onOpenApprovals: () -> Unit,
    onBack: () -> Unit,
) {
    // Coroutines launched from button handlers use this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Null means no status has loaded yet, which shows only "Loading...". After the first success
    // it keeps the last good value even if later polls fail.
    val stState = remember { mutableStateOf<DelegateStatus?>(null) }
    var st by stState
    // Single feedback line shared by every card. refresh writes it only on failure, so a message
    // stays until another action or error replaces it.
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    // A non-null value keeps the recovery-code dialog on screen.
    val shownCodeState = remember { mutableStateOf<String?>(null) }
    var shownCode by shownCodeState
    // Starts blank, so the fingerprint text and copy button stay hidden until a fetch succeeds.
    var myFp by remember { mutableStateOf("") }
    // The approval key's fingerprint, shown by its card for reading aloud to the owner.
    val keyFpState = remember { mutableStateOf("") }
    // Kept at screen level rather than inside the registration card, so typed input survives while
    // that card is hidden and shown again.
    var codeInput by remember { mutableStateOf("") }
    val recoveryInput = remember { mutableStateOf("") }

    // Fetches the current status and stores it in st. Any exception is caught by runCatching and
    // shown in msg instead of crashing the poll loop, and st then keeps its previous value.
    suspend fun refresh() = refresh(client, stState, msgState)
    // Poll the delegate status every five seconds.
    LaunchedEffect(Unit) { while (true) { refresh(); delay(5000) } }

    // The dialog's onDismissRequest does nothing, so tapping outside or pressing back cannot close
    // it. Only the confirm button clears shownCode. Copy leaves the dialog open and only updates
    // msg.
    shownCode?.let { code ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Your recovery code") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(code, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text("Write this down now and keep it somewhere safe and offline. It is shown once and cannot be looked up later. Making a new code cancels this one.")
                }
            },
            confirmButton = { TextButton(onClick = { shownCode = null }) { Text("I have saved it") } },
            dismissButton = {
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(code))
                    msg = "Code copied. Paste it somewhere safe, then clear it."
                }) { Text("Copy") }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val titleStyle = MaterialTheme.typography.titleLarge
                        .copy(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    if (isEllaPhone) {
                        // On the isEllaPhone layout the title is plain text. The other layout adds
                        // a tinted icon beside it.
                        Text("Sister", maxLines = 1, style = titleStyle)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The icon is decorative, so contentDescription is null, and it is
                            // tinted with the theme's primary colour.
                            Image(
                                painter = painterResource(R.drawable.ic_notification),
                                contentDescription = null,
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                                modifier = Modifier.size(28.dp),
                            )
                            Text("Sister", maxLines = 1, style = titleStyle)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // msg is drawn above everything else, including the loading text, so connection errors
            // are visible before the first status arrives.
            if (msg.isNotBlank()) Text(msg, style = MaterialTheme.typography.bodySmall)
            // Copies the delegated state into a local val so the null check smart-casts s for the
            // rest of the block.
            val s = st
            // Returning from the Column lambda stops all cards from rendering until a status
            // exists.
            if (s == null) { Text("Loading..."); return@Column }

            if (!isEllaPhone) {
                // Owner's device: setup screen
                ElevatedCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("What Sister will do", fontWeight = FontWeight.Bold)
                        Text(
                            "For you: open and read posts, comment, reply, and follow. Posts, deletes and account changes need your approval, every time.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "New accounts and new devices: Sister can finish anything already set up. Creating a brand-new account, adding a new device, and changing the safety settings stay with the owner.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            if (s.active) "Sister is registered and active." else "Sister is not registered yet.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (!s.active) {
                            Button(onClick = {
                                scope.launch { generateDelegateCode(client, msgState, shownCodeState, stState) }
                            }) { Text("Make registration code") }
                        }
                        if (s.active) {
                            // The sign-out button appears only while the status is active. After
                            // the revoke call, refresh should turn active off and hide it.
                            OutlinedButton(onClick = {
                                scope.launch {
                                    msg = runCatching { client.delegateRevoke(); "Sister was signed out." }
                                        .getOrElse { "Couldn't: ${it.message}" }
                                    refresh()
                                }
                            }) { Text("Sign Sister out") }
                        }
                    }
                }

                // Sister's recovery code was entered: the owner may cancel during the wait.
                if (s.recoveryWaitLeft > 0) {
                    ElevatedCard { DelegateScreenColumnContent(s, scope, client, msgState) { refresh() } }
                }

                // The whole recovery card exists only while recoveryPending is true. When it
                // disappears from composition, the code remembered inside it is forgotten.
                if (s.recoveryPending) {
                    ElevatedCard {
                        // One code state serves both branches below, so text typed before the
                        // six-hour mark is still in the field once the confirm branch appears.
                        var code by remember { mutableStateOf("") }
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("A fix is already in progress", fontWeight = FontWeight.Bold)
                            // The fingerprint and age come straight from the status, and the age
                            // is formatted by timeText.
                            Text(
                                "Someone started a repair: fingerprint ${s.recoveryFingerprint}, ${timeText(s.recoveryAgeSec)} ago. This can only be finished once it is six hours old and you confirm here.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The threshold is 6 * 3600 = 21600 seconds. An age of 21599 still
                            // shows the early-finish branch, and 21600 switches to the confirm
                            // branch. Because polling runs every five seconds, the switch can lag
                            // by up to one interval.
                            val ready = s.recoveryAgeSec >= 6 * 3600
                            if (ready) {
                                Text(
                                    "Six hours have passed, so the owner can be notified and must confirm. Type the code they read out loud to you:",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                OutlinedTextField(
                                    value = code,
                                    onValueChange = { code = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true, label = { Text("Confirmation code") },
                                )
                                // Sends the code exactly as typed, without trimming, and the
                                // button is never disabled, so an empty code is passed through to
                                // the client.
                                Button(onClick = {
                                    scope.launch {
                                        msg = runCatching { client.delegateConfirmRecovery(code); "Done. The repair is being applied." }
                                            .getOrElse { "Couldn't: ${it.message}" }
                                        refresh()
                                    }
                                }) { Text("Confirm") }
                            } else {
                                Text("Finish early?", fontWeight = FontWeight.SemiBold)
                                Text(
                                    "If the owner is with you right now and you are certain this is their own doing, the wait may be ended. This creates a permanent record.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                OutlinedTextField(
                                    value = code, onValueChange = { code = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true, label = { Text("Owner's current 2FA code") },
                                )
                                // Uses the same code state as the confirm branch but calls
                                // delegateEarlyConfirm. After a successful call, refresh is
                                // expected to clear recoveryPending and remove the card.
                                Button(onClick = {
                                    scope.launch {
                                        msg = runCatching { client.delegateEarlyConfirm(code); "Done." }
                                            .getOrElse { "Couldn't: ${it.message}" }
                                        refresh()
                                    }
                                }) { Text("Finish now") }
                            }
                        }
                    }
                }

                ElevatedCard { ApprovalKeyCardContent(s, scope, client, msgState, stState) }

                ElevatedCard {
                    // fp and code belong to this card and are shared by both the approve and
                    // withdraw actions below.
                    var fp by remember { mutableStateOf("") }
                    var code by remember { mutableStateOf("") }
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Fix an existing device", fontWeight = FontWeight.Bold)
                        Text(
                            "If a device needs fixing and the person who holds it is with you, their FIDO2 key must approve here first. This blocks any new code.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The fingerprint is sent untrimmed, so surrounding spaces reach
                        // delegateApproveFix and delegateWithdrawFix as typed.
                        OutlinedTextField(
                            value = fp, onValueChange = { fp = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true, label = { Text("That device's fingerprint") },
                        )
                        // This field and the one above the withdraw button are bound to the same
                        // code state, so typing in either fills both.
                        OutlinedTextField(
                            value = code, onValueChange = { code = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true, label = { Text("Owner's current 2FA code") },
                        )
                        // Enabled only when both fields contain non-whitespace text, since
                        // isNotBlank rejects spaces-only input.
                        Button(onClick = {
                            scope.launch {
                                msg = runCatching { client.delegateApproveFix(fp, code); "Done. The person holding that device can now make a new code there." }
                                    .getOrElse { "Couldn't: ${it.message}" }
                                refresh()
                            }
                        }, enabled = fp.isNotBlank() && code.isNotBlank()) { Text("Approve this fix") }
                        OutlinedTextField(
                            value = code, onValueChange = { code = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true, label = { Text("Owner's current 2FA code") },
                        )
                        // Withdraw needs the same two non-blank inputs as approve and sends the
                        // same fp and code values to delegateWithdrawFix.
                        Button(onClick = {
                            scope.launch {
                                msg = runCatching { client.delegateWithdrawFix(fp, code); "Withdrawn." }
                                    .getOrElse { "Couldn't: ${it.message}" }
                                refresh()
                            }
                        }, enabled = fp.isNotBlank() && code.isNotBlank()) { Text("Withdraw that approval") }
                    }
                }

                ElevatedCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Sister's own recovery code", fontWeight = FontWeight.Bold)
                        Text(
                            "A fresh two-minute code to sign Sister in on a new device, for after she replaces her own storage.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Minting has no inputs and no enabled guard, so each press makes a new
                        // code, and the success message says earlier unused codes were cancelled.
                        Button(onClick = {
                            scope.launch {
                                msg = runCatching {
                                    // shownCode is set only after the call returns. If
                                    // delegateMintRecoveryCode throws, the dialog stays closed and
                                    // msg gets the error instead.
                                    val code = client.delegateMintRecoveryCode()
                                    shownCode = code
                                    "New code made. Previous unused recovery codes were cancelled."
                                }.getOrElse { "Couldn't: ${it.message}" }
                                refresh()
                            }
                        }) { Text("Make new recovery code") }
                    }
                }
            } else {
                // Sister's phone: her role and job board
                ElevatedCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // This card is the only place onOpenApprovals is reachable, and only when
                        // the status is active.
                        Text("Your job", fontWeight = FontWeight.Bold)
                        Text(
                            "You run the account day to day: read, comment, reply, follow, and create or delete your own posts. Anything that could change the account waits for you to approve it.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "You can also finish jobs the owner started somewhere safe: new accounts and new devices. Those you create yourself stay locked.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (s.active) {
                            OutlinedButton(onClick = onOpenApprovals) { Text("Go to approvals") }
                        }
                    }
                }

                ElevatedCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Sign in everywhere, automatically", fontWeight = FontWeight.Bold)
                        Text(
                            "Keep this phone close to your laptop. Leahcim's tools ask Sister for one-time codes when they need to sign anyone in, on any device.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "One thing is for the owner alone, because it happens on his laptop: starting a fix from the PC settings page. The moment a fix starts, Leahcim notifies the account itself and Sister asks you to confirm. That confirmation cannot be rushed: it only works from six hours after the start, and Sister asks his pet-name challenge first.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (s.active) {
                            // Fetching the fingerprint stores it in myFp rather than msg, so on
                            // success msg is left as it was. On failure myFp keeps any previous
                            // value.
                            OutlinedButton(onClick = {
                                scope.launch {
                                    runCatching { myFp = client.delegateFingerprint() }
                                        .onFailure { msg = "Couldn't: ${it.message}" }
                                    refresh()
                                }
                            }) { Text("Show this phone's fingerprint") }
                            // The fingerprint is drawn in monospace, and copying puts the exact
                            // fetched string on the clipboard.
                            if (myFp.isNotBlank()) {
                                Text(myFp, fontFamily = FontFamily.Monospace)
                                TextButton(onClick = {
                                    clipboard.setText(AnnotatedString(myFp))
                                    msg = "Fingerprint copied."
                                }) { Text("Copy fingerprint") }
                            }
                        }
                    }
                }

                if (s.active) {
                    ElevatedCard { DelegateColumnContent(s, scope, client, clipboard, msgState, keyFpState, stState) }
                }

                // Registration is offered only when the delegate is neither active nor in the
                // middle of a recovery, so a pending recovery hides this card.
                if (!s.active && !s.recoveryPending) {
                    ElevatedCard {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("Registering for the first time", fontWeight = FontWeight.Bold)
                            Text(
                                "Sister is not registered here yet. The owner makes a single-use code on their PC; you enter it once and from then on Sister signs in silently.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            OutlinedTextField(
                                value = codeInput, onValueChange = { codeInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true, label = { Text("Single-use registration code") },
                            )
                            Button(onClick = {
                                scope.launch {
                                    msg = runCatching {
                                        // Trims the typed code before sending it, unlike the
                                        // owner-side fields. codeInput is not cleared afterwards,
                                        // so the text remains if registration fails.
                                        client.delegateRegister(codeInput.trim())
                                        "Sister is registered. You can approve from this phone now."
                                    }.getOrElse { "Couldn't: ${it.message}" }
                                    // After a successful registration, refresh should report
                                    // active, which hides this card and reveals the approvals and
                                    // fingerprint buttons.
                                    refresh()
                                }
                            }) { Text("Register with this code") }
                        }
                    }
                }

                // Without the owner, a recovery code signs Sister in again after a wait.
                if (!s.active && s.recoveryWaitLeft == 0) {
                    ElevatedCard { DelegateCardContent(scope, client, recoveryInput, msgState, stState)(this) }
                }
            }
        }
    }
}
