/*
 * Builds the account screen, which first probes the server and then shows a spinner, a retry
 * prompt, a login form or the logged-in panel, tested in that order. AccountScreen owns the
 * health-check state and keys a LaunchedEffect on a counter, so Retry reruns the probe. The
 * probe's result is copied into the view model's connection and accountsConfigured state.
 * LoginForm keeps only local field state and hands the credentials to a callback that logs in
 * within the screen's coroutine scope and reports failures back through an error callback.
 * LoggedInPanel shows the current user and, for admins only, lists, deletes and creates accounts
 * through the client, reloading the list after each change.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package com.ralmeria.leahcim

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(vm: ChatViewModel, onBack: () -> Unit) {
    val client = vm.client
    val scope = rememberCoroutineScope()

    val me by vm.currentUser
    // Starts as true so the first frame shows the spinner, rather than the unreachable message
    // flashing before the first probe returns.
    var checkingServer by remember { mutableStateOf(true) }
    var serverReachable by remember { mutableStateOf(false) }
    // Bumping this re-runs the server-reachability check below, e.g. via
    // the Retry button while the server is unreachable.
    var healthCheckTrigger by remember { mutableStateOf(0) }
    // Runs once on entry with key 0 and again whenever the key changes. A change while an earlier
    // check is still suspended cancels that check and starts a new one.
    LaunchedEffect(healthCheckTrigger) {
        checkingServer = true
        val reachable = client.checkHealth()
        serverReachable = reachable
        // The result is written into shared view model state, so anything else reading connection
        // sees the outcome of this check as well.
        vm.connection.value =
            if (reachable) ConnectionState.ONLINE else ConnectionState.OFFLINE
        if (reachable) {
            // Refresh whether accounts have been set up on the server yet.
            vm.accountsConfigured.value = client.accountsConfigured
        }
        // Cleared only after both state writes, so the when below leaves the spinner only once
        // serverReachable already holds the new result.
        checkingServer = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Account") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
            )
        },
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).padding(16.dp).fillMaxSize()) {
            // Branches are tested top to bottom. For example, checkingServer=false,
            // serverReachable=true and me=null skips the first two branches and picks the login
            // form.
            when {
                checkingServer -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                !serverReachable -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Can't reach the server right now.")
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Check your connection (Tailscale needs to be on) and try again.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(16.dp))
                            Button(onClick = { healthCheckTrigger++ }) { Text("Retry") }
                        }
                    }
                }
                me == null -> {
                    // bootstrapping reads the accountsConfigured value stored by the health check
                    // above. When the server reports no accounts, the same form creates the admin
                    // instead of logging in.
                    LoginForm(
                        bootstrapping = !vm.accountsConfigured.value,
                        onSubmit = { username, password, onError ->
                            scope.launch {
                                try {
                                    vm.login(username, password)
                                    // On success `me` becomes non-null and
                                    // this screen shows the logged-in view
                                    // instead of this form.
                                } catch (e: Throwable) {
                                    // Only the failure path reports back to the form, using a
                                    // fallback text when the exception carries no message. The
                                    // success path relies on the form leaving composition.
                                    onError(e.message ?: "Login failed")
                                }
                            }
                        },
                    )
                }
                else -> {
                    // The earlier me == null branch does not smart-cast a delegated property, so
                    // the non-null assertion is needed. It holds here because that branch was not
                    // taken.
                    LoggedInPanel(vm, me!!, onBack)
                }
            }
        }
    }
}

// Registers a TextField with the platform's autofill framework, so saved
// credentials can be offered while the field has focus.
@Composable
private fun Modifier.autofillField(type: AutofillType, onFill: (String) -> Unit): Modifier {
    // May be null when no autofill service is available, which is why the calls below use safe
    // calls.
    val autofill = LocalAutofill.current
    val tree = LocalAutofillTree.current
    // Remembered so each field keeps one node across recompositions. The onFill lambda captured is
    // the one from the first composition.
    val node = remember { AutofillNode(autofillTypes = listOf(type), onFill = onFill) }
    tree += node
    // Autofill suggestions are anchored to the field's bounds in the window, so the bounds are
    // refreshed on every layout pass.
    return onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged {
            // Autofill is requested on focus and cancelled on blur, so only the focused field has
            // an active autofill request.
            if (it.isFocused) autofill?.requestAutofillForNode(node)
            else autofill?.cancelAutofillForNode(node)
        }
}

/**
 * onSubmit receives the trimmed username, the password exactly as typed, and an error reporter.
 * The working flag stays true until that reporter is called.
 */
@Composable
private fun LoginForm(bootstrapping: Boolean, onSubmit: (String, String, (String) -> Unit) -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    Text(
        if (bootstrapping) "Set up your admin account" else "Log in",
        style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(Modifier.height(8.dp))
    if (bootstrapping) {
        Text(
            "No accounts exist on the server yet. Whatever you set here becomes the admin login -- only this login can create accounts for anyone else (like Alex).",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
    }
    // Typing clears any earlier error. A value filled in by autofill goes straight into username
    // without passing through onValueChange, so it leaves the error in place.
    OutlinedTextField(
        value = username,
        onValueChange = { username = it; error = null },
        modifier = Modifier.fillMaxWidth().autofillField(AutofillType.Username) { username = it },
        label = { Text("Username") },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = password,
        onValueChange = { password = it; error = null },
        modifier = Modifier.fillMaxWidth().autofillField(AutofillType.Password) { password = it },
        label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(16.dp))
    // Enabled only when no submit is pending, the username has a non-space character and the
    // password has at least 6 characters. For example, "bob" with "12345" stays disabled, while
    // "12345a" enables the button.
    Button(
        onClick = {
            error = null
            working = true
            onSubmit(username.trim(), password) { msg ->
                error = msg
                working = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !working && username.isNotBlank() && password.length >= 6,
    ) { Text(if (bootstrapping) "Create admin account" else "Log in") }
}

@Composable
private fun LoggedInPanel(vm: ChatViewModel, me: AccountUser, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    Text("Logged in as ${me.username}", style = MaterialTheme.typography.titleMedium)
    Text(
        if (me.role == "admin") "Admin" else "Regular account",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(16.dp))
    // Logging out makes vm.currentUser null, so AccountScreen swaps this panel back to the login
    // form.
    OutlinedButton(onClick = { vm.logout() }) { Text("Log out on this device") }

    // Non-admins return here, so nothing below is composed for them, including the remembered
    // state and the list load.
    if (me.role != "admin") return

    Spacer(Modifier.height(24.dp))
    HorizontalDivider()
    Spacer(Modifier.height(16.dp))
    Text("Manage accounts", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    var users by remember { mutableStateOf<List<AccountUser>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var addingUsername by remember { mutableStateOf("") }
    var addingPassword by remember { mutableStateOf("") }
    var addError by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    // On success it replaces the whole list and clears the error. On failure it keeps the previous
    // list and shows the exception message; a null message hides the error text.
    suspend fun reload() {
        try {
            users = vm.client.listUsers()
            loadError = null
        } catch (e: Throwable) {
            loadError = e.message
        }
    }

    // Keyed on Unit, so the list loads once when the admin section enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    LazyColumn(Modifier.heightIn(max = 280.dp)) {
        items(users) { user ->
            ListItem(
                headlineContent = {
                    Text(buildString {
                        append(user.username)
                        // Compares ids rather than usernames to mark the signed-in account. The
                        // same check below withholds the Delete button from that row, so an admin
                        // cannot delete themselves here.
                        if (user.id == me.id) append(" (you)")
                    })
                },
                supportingContent = { Text(if (user.role == "admin") "admin" else "regular") },
                trailingContent = {
                    if (user.id != me.id) {
                        TextButton(onClick = {
                            scope.launch {
                                try {
                                    // Deletes right away with no confirmation, then reloads so the
                                    // list matches the server. A failure of either step is shown
                                    // through loadError, not addError.
                                    check(vm.client.deleteUser(user.id)) { "Couldn't delete ${user.username}." }
                                    reload()
                                } catch (e: Throwable) {
                                    loadError = e.message
                                }
                            }
                        }) { Text("Delete") }
                    }
                },
            )
        }
    }

    Spacer(Modifier.height(16.dp))
    Text("Add a new account", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = addingUsername,
        onValueChange = { addingUsername = it; addError = null },
        modifier = Modifier.fillMaxWidth().autofillField(AutofillType.NewUsername) { addingUsername = it },
        label = { Text("Username") },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = addingPassword,
        onValueChange = { addingPassword = it; addError = null },
        modifier = Modifier.fillMaxWidth().autofillField(AutofillType.NewPassword) { addingPassword = it },
        label = { Text("Password (6+ characters)") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    addError?.let {
        Spacer(Modifier.height(4.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(8.dp))
    Button(
        onClick = {
            working = true
            scope.launch {
                try {
                    // New accounts always get the "regular" role, so this panel never creates
                    // another admin. The fields are cleared only after createUser succeeds, which
                    // keeps the input on failure.
                    check(vm.client.createUser(addingUsername.trim(), addingPassword, "regular")) { "Couldn't add ${addingUsername.trim()}." }
                    addingUsername = ""
                    addingPassword = ""
                    reload()
                } catch (e: Throwable) {
                    addError = e.message
                } finally {
                    // Runs on both success and failure, so the button re-enables even when
                    // createUser or reload throws.
                    working = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !working && addingUsername.isNotBlank() && addingPassword.length >= 6,
    ) { Text("Add account") }
}
