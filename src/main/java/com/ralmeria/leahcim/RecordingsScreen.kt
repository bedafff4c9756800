/*
 * Runs a screen that starts and stops audio capture through a MeetingRecorder and lists its saved
 * recordings, each of which can be sent through the view model or deleted after a confirmation
 * dialog. The file list is held in local state and is reloaded only after a stop or a confirmed
 * delete, so starting a recording leaves it unchanged. The record button asks for the microphone
 * permission when it is missing and starts recording only once it is granted. A sending marker,
 * keyed by file name, swaps one row's send button for a spinner until the view model reports
 * success or failure.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.io.File

/**
 * Owns all screen state (file list, sending marker, elapsed seconds, pending delete) and passes
 * plain values and callbacks down to RecordingRow, which keeps no state of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingsScreen(vm: ChatViewModel, onSpeak: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one recorder across recompositions; without it each recomposition would build
    // a fresh recorder and lose track of the recording in progress.
    val recorder = remember { MeetingRecorder(context) }
    // Leaving the screen mid-take stops and saves it, releasing the mic.
    DisposableEffect(recorder) { onDispose { recorder.stop() } }
    // The list is read once here; afterwards only refresh replaces it.
    var files by remember { mutableStateOf(recorder.listRecordings()) }
    // Holds at most one name, so starting a send on another row moves the spinner there, and
    // either send's callback sets it back to null.
    var sendingName by remember { mutableStateOf<String?>(null) }
    var elapsed by remember { mutableStateOf(0) }
    var confirmDelete by remember { mutableStateOf<File?>(null) }

    // Called after a stop and after a delete, the two actions that change the files on disk.
    fun refresh() { files = recorder.listRecordings() }

    // Elapsed-time ticker while a recording is in progress.
    val isRecording = recorder.recording.value
    // The effect restarts on each change of isRecording, so elapsed goes back to 0 on every start
    // and stop; while recording it adds one per second, so after 75 ticks it reads 75 and shows as
    // 1:15.
    LaunchedEffect(isRecording) {
        elapsed = 0
        // The loop checks the recorder each time, so it ends within a second of a stop.
        while (recorder.recording.value) { delay(1000); elapsed++ }
    }

    // On denial nothing is started and the button stays in its record state; the user must tap
    // again to be asked again.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recorder.start()
    }
    // A stop saves the file, so the list is refreshed right away; a start does not refresh because
    // the new file is not listed until it is stopped.
    fun toggleRecording() {
        if (recorder.recording.value) { recorder.stop(); refresh() }
        else {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // With the permission already held, recording starts at once; otherwise the launcher
            // asks, and its callback starts recording only if the request is granted.
            if (granted) recorder.start() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Keeps the same click lambda while recorder, context and launcher are unchanged, so the
    // button is not handed a new callback on each recomposition.
    val onRecordClick = remember(recorder, context, micPermission) {
        { toggleRecording() }
    }

    // The dialog exists only while a file is pending; dismissing it or pressing Cancel clears the
    // pending file without touching it on disk.
    confirmDelete?.let { file ->
        val onDeleteConfirmed = remember(recorder, file) {
            {
                // Deleting comes first, then the dialog closes, then the list is reloaded so the
                // removed file's row goes away.
                recorder.delete(file)
                confirmDelete = null
                refresh()
            }
        }
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = onDeleteConfirmed) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete recording?") },
            text = { Text(file.name) }
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Meeting recordings") }, navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "Back") } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {

            // ── Record button + timer ────────────────────────────────────
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Colour, icon and label all read the recorder's flag, so the same button acts as
                // both start and stop.
                FilledIconButton(
                    onClick = onRecordClick,
                    modifier = Modifier.size(84.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (recorder.recording.value) Color(0xFFDC2626) else MaterialTheme.colorScheme.primary
                    )
                ) {
                    Icon(
                        if (recorder.recording.value) Icons.Default.Stop else Icons.Default.FiberManualRecord,
                        if (recorder.recording.value) "Stop recording" else "Record",
                        tint = Color.White, modifier = Modifier.size(38.dp)
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The timer text appears only while recording; otherwise the prompt is shown
                // instead.
                Text(
                    if (recorder.recording.value) formatElapsed(elapsed) else "Tap to record",
                    color = MaterialTheme.colorScheme.onSurface.copy(0.75f),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Real audio only — nothing is transcribed here.",
                    color = MaterialTheme.colorScheme.onSurface.copy(0.55f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            HorizontalDivider()

            // ── Saved recordings ─────────────────────────────────────────
            if (files.isEmpty()) {
                // Shown in place of the list when no recordings are found.
                Box(Modifier.fillMaxSize()) {
                    Text("No recordings yet.", Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by absolute path, so a row keeps its identity when others
                    // above it are deleted.
                    items(files, key = { it.absolutePath }) { file ->
                        RecordingRow(
                            file = file,
                            sending = sendingName == file.name,
                            onSend = {
                                sendingName = file.name
                                vm.sendFileToLeahcim(
                                    file = file,
                                    kind = "meeting",
                                    filename = "Meeting recording (${formatFileSize(file.length())})",
                                    onSpeak = onSpeak,
                                    onDone = {
                                        sendingName = null
                                    },
                                    onFailure = {
                                        sendingName = null
                                    }
                                )
                            },
                            onDelete = { confirmDelete = file }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one saved recording with its label and size, plus send and delete buttons; it only reports
 * taps upward through the two callbacks.
 */
@Composable
private fun RecordingRow(
    file: File,
    sending: Boolean,
    onSend: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all leftover width, which keeps the buttons pinned to
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(recordingLabel(file.name), style = MaterialTheme.typography.bodyMedium)
            Text(
                formatFileSize(file.length()),
                color = MaterialTheme.colorScheme.onSurface.copy(0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // While a send is running, the spinner takes the send button's place so the same file
        // cannot be sent twice from this row.
        if (sending) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(16.dp))
        } else {
            IconButton(onClick = onSend) {
                Icon(Icons.Default.CloudUpload, "Send ${file.name} to Leahcim")
            }
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete ${file.name}") }
    }
}

/**
 * Splits whole seconds into minutes and zero-padded seconds, for example 125 gives "2:05".
 */
private fun formatElapsed(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

/** "meeting_2026-02-15_14-30-00.m4a" → "Feb 15, 2:30 PM". */
private fun recordingLabel(filename: String): String {
    // Names missing the prefix or suffix pass through unchanged and then usually fail to parse, so
    // the raw file name is shown.
    val stamp = filename.removePrefix("meeting_").removeSuffix(".m4a")
    return try {
        // Locale.US makes parsing and the month and AM/PM text independent of the device locale; a
        // parse error is caught below and falls back to the file name.
        val parsed = java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.US).parse(stamp)
        if (parsed != null) java.text.SimpleDateFormat("MMM d, h:mm a", java.util.Locale.US).format(parsed)
        else filename
    } catch (e: Exception) { filename }
}
