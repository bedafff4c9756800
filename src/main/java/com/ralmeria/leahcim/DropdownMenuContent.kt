/*
 * Builds the entries of the app's overflow dropdown menu as a ColumnScope extension, so it has to
 * be called inside a column-based menu such as DropdownMenu. Every click first sets menuOpen to
 * false. It then either sets one of the caller's show flags directly, or passes that flag change
 * to requireUnlock as a deferred action, along with pendingUnlockAction and the two password
 * dialog flags. The caller owns all of these MutableState holders and reacts to them by opening
 * the matching screen or dialog. Which entries appear depends on vm.unlocked and on whether a
 * sender device id is stored.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each click lambda is remembered, keyed on vm (plus voice for the voice entry) or on nothing. The
 * state holders captured inside a lambda are therefore the ones from the first composition with
 * that key.
 */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    vm: ChatViewModel,
    voice: VoiceEngine,
    menuOpen: MutableState<Boolean>,
    showApprovals: MutableState<Boolean>,
    pendingUnlockAction: MutableState<(() -> Unit)?>,
    showUnlockDialog: MutableState<Boolean>,
    showSetPasswordDialog: MutableState<Boolean>,
    showDelegate: MutableState<Boolean>,
    showNewChat: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    showFiles: MutableState<Boolean>,
    showPhotos: MutableState<Boolean>,
    showRecordings: MutableState<Boolean>,
    showAlarm: MutableState<Boolean>,
    showFindDevice: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // Approvals never sets showApprovals here. The flag change is only the trailing action handed
    // to requireUnlock.
    DropdownMenuItem(
        text = { ApprovalsMenuLabel(vm) },
        onClick = remember(vm) {
            {
                // The menu is closed before any gating, so it is dismissed whether the action runs
                // at once or waits on requireUnlock.
                menuOpen.value = false
                requireUnlock(
                    vm,
                    pendingUnlockAction,
                    showUnlockDialog,
                    showSetPasswordDialog
                ) { showApprovals.value = true }
            }
        },
        leadingIcon = { ThreeLeahcimMarks(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    DropdownMenuItem(
        text = { DelegateMenuLabel(vm) },
        onClick = remember(vm) {
            {
                menuOpen.value = false
                // With a sender device id set, the delegate screen opens without unlocking.
                if (vm.prefs.senderDeviceId.isNotBlank()) {
                    showDelegate.value = true
                } else {
                    // Without a sender device id, the delegate screen is gated exactly like
                    // approvals.
                    requireUnlock(
                        vm,
                        pendingUnlockAction,
                        showUnlockDialog,
                        showSetPasswordDialog
                    ) { showDelegate.value = true }
                }
            }
        },
        leadingIcon = { ComposeIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    DropdownMenuItem(
        text = { ChatsMenuLabel() },
        onClick = remember(vm) {
            {
                menuOpen.value = false
                // Chats is gated twice. requireLogin, given showAccount, is only reached inside
                // the unlock action, so the unlock step comes before the login check, and
                // showNewChat is set only from requireLogin's action.
                requireUnlock(
                    vm,
                    pendingUnlockAction,
                    showUnlockDialog,
                    showSetPasswordDialog
                ) { requireLogin(vm, showAccount) { showNewChat.value = true } }
            }
        },
        leadingIcon = { PhotoBookIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    // Account opens with no unlock step, so it stays reachable while locked.
    DropdownMenuItem(
        text = { AccountMenuLabel(vm) },
        onClick = remember { { menuOpen.value = false; showAccount.value = true } },
        leadingIcon = { AccountCircleIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    // The lock entry appears only while vm.unlocked.value is true. Its icon uses KindRust, unlike
    // the slate icons, and a click closes the menu and then calls vm.lock().
    if (vm.unlocked.value) {
        DropdownMenuItem(
            text = { LockMenuLabel() },
            onClick = remember(vm) { { menuOpen.value = false; vm.lock() } },
            leadingIcon = { LockIcon(modifier = Modifier.size(24.dp), color = KindRust) }
        )
    }
    // Files opens with no unlock check, unlike Photos and Recordings below.
    DropdownMenuItem(
        text = { FilesMenuLabel() },
        onClick = remember { { menuOpen.value = false; showFiles.value = true } },
        leadingIcon = { FolderIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    DropdownMenuItem(
        text = { PhotosMenuLabel() },
        onClick = remember(vm) {
            {
                menuOpen.value = false
                requireUnlock(
                    vm,
                    pendingUnlockAction,
                    showUnlockDialog,
                    showSetPasswordDialog
                ) { showPhotos.value = true }
            }
        },
        leadingIcon = { ImageIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    DropdownMenuItem(
        text = { RecordingsMenuLabel() },
        onClick = remember(vm) {
            {
                menuOpen.value = false
                requireUnlock(
                    vm,
                    pendingUnlockAction,
                    showUnlockDialog,
                    showSetPasswordDialog
                ) { showRecordings.value = true }
            }
        },
        leadingIcon = { MicIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    // Alarm appears only when senderDeviceId is blank, which is the opposite of the case where
    // delegate skips unlocking. When it is shown, it is still gated by requireUnlock.
    if (vm.prefs.senderDeviceId.isBlank()) {
        DropdownMenuItem(
            text = { AlarmMenuLabel() },
            onClick = remember(vm) {
                {
                    menuOpen.value = false
                    requireUnlock(
                        vm,
                        pendingUnlockAction,
                        showUnlockDialog,
                        showSetPasswordDialog
                    ) { showAlarm.value = true }
                }
            },
            leadingIcon = { AlarmIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
        )
    }
    // Find device opens directly, with no unlock or login step.
    DropdownMenuItem(
        text = { FindPhoneMenuLabel() },
        onClick = remember { { menuOpen.value = false; showFindDevice.value = true } },
        leadingIcon = { FindInPageIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
    DropdownMenuItem(
        text = { VoiceOutMenuLabel(vm) },
        onClick = remember(vm, voice) {
            {
                menuOpen.value = false
                // The stored preference is toggled in place. For example, true becomes false and
                // speech is then stopped; false becomes true and nothing is spoken until later
                // output.
                vm.prefs.voiceOutEnabled = !vm.prefs.voiceOutEnabled
                // Only the switch to disabled touches the engine, so any utterance already in
                // progress is cut off at once.
                if (!vm.prefs.voiceOutEnabled) voice.stopSpeaking()
            }
        },
        leadingIcon = {
            VolumeUpIcon(
                modifier = Modifier.size(24.dp),
                color = if (vm.prefs.voiceOutEnabled) KindTeal else KindSlate
            )
        }
    )
    // The divider sets Settings apart as the last entry, and Settings opens ungated.
    HorizontalDivider()
    DropdownMenuItem(
        text = { SettingsMenuLabel() },
        onClick = remember { { menuOpen.value = false; showSettings.value = true } },
        leadingIcon = { TransformIcon(modifier = Modifier.size(24.dp), color = KindSlate) }
    )
}
