/*
 * The app's root composable. It owns the chat screen's state and every flag that opens a screen or
 * a dialog, shows the open screen (the chat behind a top bar with the connection state and the
 * menu otherwise), and holds the launchers for the image picker and the microphone and
 * notification permissions. A permission launcher runs the action it was asked for once the user
 * has answered.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeahcimApp(vm: ChatViewModel, voice: VoiceEngine, ptt: PttRecorder, activity: FragmentActivity, routeSignal: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun flag() = mutableStateOf(false)
    val menuOpen = remember { flag() }
    val showApprovals = remember { flag() }
    val showDelegate = remember { flag() }
    val showDelegateApprovals = remember { flag() }
    val showNewChat = remember { flag() }
    val showAccount = remember { flag() }
    val showFiles = remember { flag() }
    val showPhotos = remember { flag() }
    val showRecordings = remember { flag() }
    val showAlarm = remember { flag() }
    val showFindDevice = remember { flag() }
    val showReach = remember { flag() }
    val showSettings = remember { flag() }
    val showVisualizer = remember { flag() }
    val showUnlockDialog = remember { flag() }
    val showSetPasswordDialog = remember { flag() }
    val pendingUnlockAction = remember { mutableStateOf<(() -> Unit)?>(null) }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    val pendingMic = remember { mutableStateOf<(() -> Unit)?>(null) }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) pendingMic.value?.invoke()
        pendingMic.value = null
    }
    val micPermission: (() -> Unit) -> Unit = { action ->
        if (granted(Manifest.permission.RECORD_AUDIO)) action()
        else { pendingMic.value = action; micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }
    // Reminders are set whatever the answer; only their notification needs the permission.
    val pendingNotif = remember { mutableStateOf<(() -> Unit)?>(null) }
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingNotif.value?.invoke()
        pendingNotif.value = null
    }
    val notifPermission: (() -> Unit) -> Unit = { action ->
        if (granted(Manifest.permission.POST_NOTIFICATIONS)) action()
        else { pendingNotif.value = action; notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }
    val pendingImageUris = remember { mutableStateListOf<Uri>() }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        pendingImageUris.addAll(it)
    }

    val listState = rememberLazyListState()
    val content = remember {
        LeahcimAppPaddingContent(
            listState, vm, voice, pendingImageUris, mutableStateOf(""), mutableStateOf(null), imagePicker,
            micPermission, ptt, scope, notifPermission, context, showVisualizer, pendingUnlockAction,
            showUnlockDialog, showSetPasswordDialog,
        )
    }
    // Keep the newest message in view.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size - 1)
    }
    // An approval notification's intent opens the approvals screen (behind the lock).
    LaunchedEffect(routeSignal) {
        if (ApprovalRoute.wanted()) {
            requireUnlock(vm, pendingUnlockAction, showUnlockDialog, showSetPasswordDialog) { showApprovals.value = true }
        }
    }

    fun runPending(dialog: MutableState<Boolean>) {
        dialog.value = false
        pendingUnlockAction.value?.invoke()
        pendingUnlockAction.value = null
    }
    fun dismiss(dialog: MutableState<Boolean>) {
        dialog.value = false
        pendingUnlockAction.value = null
    }
    if (showUnlockDialog.value) UnlockDialog(vm, { dismiss(showUnlockDialog) }, { runPending(showUnlockDialog) })
    if (showSetPasswordDialog.value) {
        SetPasswordDialog(vm, { dismiss(showSetPasswordDialog) }, { runPending(showSetPasswordDialog) })
    }

    val screens = listOf(
        showVisualizer, showDelegateApprovals, showApprovals, showDelegate, showNewChat, showAccount, showFiles,
        showPhotos, showRecordings, showAlarm, showFindDevice, showReach, showSettings,
    )
    val open = screens.firstOrNull { it.value }
    BackHandler(enabled = open != null) { open?.value = false }
    fun close(s: MutableState<Boolean>): () -> Unit = { s.value = false }

    when (open) {
        showVisualizer -> VisualizerScreen(vm, voice, close(showVisualizer))
        showDelegateApprovals -> ApprovalsScreen(vm.client, activity, close(showDelegateApprovals), delegateMode = true)
        showApprovals -> ApprovalsScreen(vm.client, activity, { showApprovals.value = false; ApprovalRoute.clear() })
        showDelegate -> DelegateScreen(
            vm.client, isEllaPhone = vm.prefs.senderDeviceId.isNotBlank(),
            onOpenApprovals = { showDelegateApprovals.value = true }, onBack = close(showDelegate),
        )
        showNewChat -> ChatsScreen(vm, close(showNewChat))
        showAccount -> AccountScreen(vm, close(showAccount))
        showFiles -> FilesScreen(vm, close(showFiles))
        showPhotos -> PhotosScreen(vm.prefs, close(showPhotos))
        showRecordings -> RecordingsScreen(vm, { if (vm.prefs.voiceOutEnabled) voice.speak(it) }, close(showRecordings))
        showAlarm -> AlarmScreen(vm.client, close(showAlarm))
        showFindDevice -> FindDeviceScreen(vm.client, vm.prefs.senderDeviceId, close(showFindDevice))
        showReach -> ReachScreen(vm.client, vm.prefs.senderDeviceId, close(showReach))
        showSettings -> SettingsScreen(vm, close(showSettings))
        else -> Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text("Leahcim")
                            Text(
                                when (vm.connection.value) {
                                    ConnectionState.ONLINE -> "Online"
                                    ConnectionState.OFFLINE -> "Offline"
                                    ConnectionState.UNKNOWN -> "Connecting..."
                                },
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    },
                    actions = {
                        // The phone with a sender id reaches the owner's phone from here.
                        if (vm.prefs.senderDeviceId.isNotBlank()) {
                            TextButton(onClick = { showReach.value = true }) { Text("Reach") }
                        }
                        Box {
                            IconButton(onClick = { menuOpen.value = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                            }
                            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                                DropdownMenuContent(
                                    vm, voice, menuOpen, showApprovals, pendingUnlockAction, showUnlockDialog,
                                    showSetPasswordDialog, showDelegate, showNewChat, showAccount, showFiles,
                                    showPhotos, showRecordings, showAlarm, showFindDevice, showSettings,
                                )
                            }
                        }
                    },
                )
            },
        ) { padding -> content(padding) }
    }
}
