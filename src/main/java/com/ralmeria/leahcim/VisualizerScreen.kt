/*
 * Runs a hands-free voice loop on one screen: an always-open recorder turns speech into text
 * through the view model's transcription, each utterance is sent as a voice message, and a
 * non-blank reply is spoken using synthesized audio. Compose state (heard, reply, heardCount,
 * thinking, job) is shared by the recorder callbacks, the reply coroutine and the layout, so the
 * status text, orb and transcript redraw as it changes. The recorder's interrupt callback can cut
 * off a pending reply or playback by cancelling the job and stopping speech.
 */
package com.ralmeria.leahcim

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Full-screen voice visualizer: an animated orb reacts to your voice (mic level in). */
@Composable
fun VisualizerScreen(vm: ChatViewModel, voice: VoiceEngine, onBack: () -> Unit) {
    // Remembered so recomposition reuses one recorder; it is started once below and stopped when
    // the screen leaves composition.
    val mic = remember { OpenMicRecorder() }
    val scope = rememberCoroutineScope()
    var heard by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    var heardCount by remember { mutableIntStateOf(0) }
    var thinking by remember { mutableStateOf(false) }
    // Holds the coroutine for the latest reply so onBargeIn can cancel it; each new utterance
    // replaces it.
    var job by remember { mutableStateOf<Job?>(null) }

    // Mic is always open; barge-in anytime (stop speaking/thinking, start listening).
    DisposableEffect(Unit) {
        // Keyed on Unit, so the recorder starts only on first composition; turnActive and speaking
        // are lambdas, so they read the current state on every call rather than values from
        // startup.
        mic.start(
            scope,
            transcribe = { wav -> vm.ground.transcribeAudio(wav) },
            onText = { text ->
                heard = text
                heardCount++
                job = scope.launch {
                    // Clearing the reply hides the previous answer while the new one is pending.
                    thinking = true; reply = ""
                    try {
                        val r = vm.ground.sendVoice(text)
                        reply = r
                        if (r.isNotBlank()) {
                            // The engine's speaking flag is mirrored into thinking inside
                            // withMutableSnapshot, so the write is applied as a snapshot change
                            // whichever thread calls it.
                            voice.onSpeaking = { s ->
                                androidx.compose.runtime.snapshots.Snapshot.withMutableSnapshot {
                                    thinking = s
                                }
                            }
                            voice.speak(r, pcm = vm.ground.synthesizeSpeech(r))
                        }
                    } catch (e: Exception) {
                        // A barge-in's cancellation ends the job quietly; other errors from sending
                        // or synthesis show up as the reply text, a null message as a generic phrase.
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        reply = "Hmm, ${e.message ?: "something went wrong"}"
                    }
                    // Runs after speak returns or after an error, and a barge-in clears it itself, so
                    // the busy flag always ends false.
                    thinking = false
                }
            },
            turnActive = { thinking || voice.isSpeaking() },
            speaking = { voice.isSpeaking() },
            onBargeIn = {
                job?.cancel(); thinking = false; voice.stopSpeaking()
            }
        )
        // Stopping the recorder here releases the mic when the screen is left.
        onDispose { mic.stop() }
    }

    // Routes the system back gesture to the same onBack as the top bar arrow.
    BackHandler { onBack() }
    Scaffold(
        topBar = {
            TopAppBar(title = {}, navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            })
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The tint is blue only while the recorder reports active.
            Icon(Icons.Default.GraphicEq, null, Modifier.height(56.dp),
                tint = if (mic.active) Color(0xFF60A5FA) else MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(16.dp))
            // Speaking outranks thinking, which outranks listening; for example, thinking true
            // while audio plays still shows the speaking text.
            val status = when {
                voice.isSpeaking() -> "Leahcim is speaking..."
                thinking -> "Thinking..."
                mic.active -> "Listening..."
                else -> "Starting mic..."
            }
            Text(status, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(24.dp))
            // mic level drives the orb while listening
            OrbVisualizer(
                mic.level,
                mic.active && !thinking && !voice.isSpeaking(),
                voice.isSpeaking(),
                Modifier.fillMaxWidth().height(260.dp)
            )
            Spacer(Modifier.height(24.dp))
            // The last heard utterance stays shown until the next one replaces it.
            if (heard.isNotBlank()) Text("“$heard”", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge, fontSize = 18.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            if (reply.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(reply, style = MaterialTheme.typography.bodyLarge, fontSize = 18.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }
    }
}
