/*
 * Draws one chat row and the small pieces of the chat input. User messages sit on the right in a
 * primary-coloured bubble and, when tapped, load their text and id into the input so the next send
 * rewrites that message. Assistant messages sit on the left in a surfaceVariant bubble with a
 * Speak button. System messages are centred small italic notes. The icons are the library's
 * vectors, each with a spoken description.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ChatMessageItem(
    msg: ChatMessage,
    voice: VoiceEngine,
    inputState: MutableState<String>,
    editingIdState: MutableState<String?>,
) {
    val colors = MaterialTheme.colorScheme
    when (msg.sender) {
        Sender.SYSTEM -> Text(
            msg.text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            style = MaterialTheme.typography.bodySmall,
            fontStyle = FontStyle.Italic,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Sender.USER -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Tapping starts edit mode: the send button then resends this message with the new text.
            Text(
                msg.text,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .background(colors.primary, RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                    .clickable { inputState.value = msg.text; editingIdState.value = msg.id }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = colors.onPrimary,
            )
        }
        Sender.ASSISTANT -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            Column(
                Modifier
                    .widthIn(max = 300.dp)
                    .background(colors.surfaceVariant, RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp))
                    .padding(start = 12.dp, end = 12.dp, top = 8.dp),
            ) {
                Text(msg.text, color = colors.onSurfaceVariant)
                TextButton(
                    onClick = { voice.speak(msg.text) },
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    modifier = Modifier.heightIn(min = 32.dp),
                ) { Text("Speak", style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/** Shown below the newest message while a reply is pending. */
@Composable
fun TypingIndicator() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Text(
            "Leahcim is typing...",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun InputPlaceholder() = Text("Message Leahcim")

@Composable
fun EditingLabel() = Text("Editing message")

@Composable
fun ClearIcon() = Icon(Icons.Filled.Clear, contentDescription = "Clear images")

@Composable
fun CancelIcon() = Icon(Icons.Filled.Close, contentDescription = "Cancel edit")

@Composable
fun AttachIcon() = Icon(Icons.Filled.AttachFile, contentDescription = "Attach image")

@Composable
fun MicButtonIcon() = Icon(Icons.Filled.GraphicEq, contentDescription = "Hands-free voice")

@Composable
fun StopIcon() = Icon(Icons.Filled.Stop, contentDescription = "Stop")

@Composable
fun SendIcon() = Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
