/*
 * Draws the chat screen inside the scaffold's insets. From top to bottom it shows the message
 * list, a voice level visualizer, chips for pending images and edit mode, and an input row with
 * attach, mic, text field, push-to-talk, stop and send controls. All screen state is passed in as
 * MutableState or SnapshotStateList, so the caller owns it and this class only reads and writes
 * it. Message rows share inputState and editingIdState with the chips and the send button. The
 * send button reads all three values first, then clears them, and only then dispatches the
 * message.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Scaffold content lambda for LeahcimApp. */
internal class LeahcimAppPaddingContent(
    private val listState: LazyListState,
    private val vm: ChatViewModel,
    private val voice: VoiceEngine,
    private val pendingImageUris: SnapshotStateList<Uri>,
    private val inputState: MutableState<String>,
    private val editingIdState: MutableState<String?>,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val micPermission: ((() -> Unit) -> Unit),
    private val ptt: PttRecorder,
    private val scope: CoroutineScope,
    private val notifPermission: ((() -> Unit) -> Unit),
    private val context: Context,
    private val showVisualizerState: MutableState<Boolean>,
    private val pendingUnlockActionState: MutableState<(() -> Unit)?>,
    private val showUnlockDialogState: MutableState<Boolean>,
    private val showSetPasswordDialogState: MutableState<Boolean>,
) : @Composable ((PaddingValues) -> Unit) {
    /**
     * The scaffold padding is applied before the 12dp horizontal padding, so content stays clear
     * of the bars and is then inset from the sides.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the list all height the other rows leave free, which keeps the
            // input row pinned to the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by message id, so row state and scroll position follow a message
                // when others are inserted or removed. Compose rejects duplicate keys, so ids must
                // be unique.
                items(vm.messages, key = { it.id }) { msg ->
                    ChatMessageItem(
                        msg = msg,
                        voice = voice,
                        inputState = inputState,
                        editingIdState = editingIdState,
                    )
                }
                // The indicator is the last item and exists only while vm.isSending is true, so it
                // always sits below the newest message.
                if (vm.isSending) item { TypingIndicator() }
            }
            // The bar is blue while listening and green in every other case, including while
            // speaking.
            VoiceVisualizer(
                level = voice.level,
                listening = voice.isListening,
                speaking = voice.isSpeaking(),
                color = if (voice.isListening) Color(0xFF60A5FA) else Color(0xFF6EE7B7),
                modifier = Modifier.padding(vertical = 4.dp),
            )

            // 첨부 이미지 표시
            if (pendingImageUris.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the number of attached images is shown, not thumbnails. The chip's
                    // onClick is empty, so it is display only.
                    val count = pendingImageUris.size
                    AssistChip(
                        onClick = {},
                        label = { Text("$count") },
                    )
                    // This removes every pending image at once; there is no way to remove a single
                    // image.
                    IconButton(onClick = { pendingImageUris.clear() }) {
                        ClearIcon()
                    }
                }
            }

            // 리라이트 모드 표시
            if (editingIdState.value != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AssistChip(
                        onClick = {},
                        label = { EditingLabel() },
                    )
                    // Cancelling clears the input together with the edit id, so the next send goes
                    // through the normal path with an empty field.
                    IconButton(onClick = { editingIdState.value = null; inputState.value = "" }) {
                        CancelIcon()
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val launcher = imagePicker
                IconButton(onClick = {
                    launcher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }) {
                    AttachIcon()
                }

                // micPermission receives the action to run once permission is granted. The unlock
                // check runs inside it, so the visualizer opens only after both gates pass.
                IconButton(onClick = {
                    micPermission {
                        requireUnlock(vm, pendingUnlockActionState, showUnlockDialogState, showSetPasswordDialogState) {
                            showVisualizerState.value = true
                        }
                    }
                }) { MicButtonIcon() }

                OutlinedTextField(
                    value = inputState.value,
                    onValueChange = { inputState.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { InputPlaceholder() },
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                )

                // Push-to-talk uses raw pointer input instead of onClick so that ptt.onPress can
                // handle the gesture itself. The Unit key means the gesture coroutine starts once
                // and is not restarted on recomposition.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            if (ptt.recording) Color(0xFFF87171) else MaterialTheme.colorScheme.surface,
                            RoundedCornerShape(50),
                        )
                        .pointerInput(Unit) {
                            ptt.onPress(this, micPermission, vm, voice, context, scope, notifPermission)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon, tint and background all switch together on ptt.recording: MicOff
                    // on red while recording, Mic on the surface color otherwise.
                    Icon(
                        imageVector = if (ptt.recording) Icons.Filled.MicOff else Icons.Filled.Mic,
                        contentDescription = "Voice input",
                        tint = if (ptt.recording) Color.White else MaterialTheme.colorScheme.onSurface,
                    )
                }

                // The stop button appears only while a reply is in progress. The send button stays
                // visible beside it.
                if (vm.isSending) {
                    FilledIconButton(
                        onClick = { vm.stop() },
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFDC2626)),
                    ) { StopIcon() }
                }
                // The text, a copy of the images and the edit id are captured before the state is
                // cleared. toList makes a new list, so the clear() below does not empty what gets
                // sent. The button is enabled when the text is not blank or at least one image is
                // attached. For example, "  " with no images is disabled, but "  " with one image
                // can be sent.
                FilledIconButton(
                    onClick = {
                        val text = inputState.value
                        val imgs = pendingImageUris.toList()
                        val editId = editingIdState.value
                        inputState.value = ""
                        pendingImageUris.clear()
                        editingIdState.value = null
                        // 편집 중이고 이미지가 없으면 수정한 메시지로 다시 보낸다
                        if (editId != null && imgs.isEmpty()) {
                            // Whether to speak is decided when the reply arrives, using
                            // voiceOutEnabled at that moment rather than at the time of the tap.
                            vm.resendEdited(editId, text) { reply ->
                                if (vm.prefs.voiceOutEnabled) {
                                    voice.speak(reply)
                                }
                            }
                        } else {
                            // Every other case lands here: a new message, or an edit that has
                            // images attached. Because editingIdState was already nulled, an edit
                            // with one image is sent as a new message and the original is not
                            // resent.
                            leahcimAppHandleSend(vm, notifPermission, voice, context, text, imgs)
                        }
                    },
                    enabled = inputState.value.isNotBlank() || pendingImageUris.isNotEmpty(),
                ) {
                    SendIcon()
                }
            }
        }
    }
}
