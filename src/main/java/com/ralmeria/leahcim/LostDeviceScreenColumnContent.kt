/*
 * Renders a column of controls that all read or write one caller-owned MutableState<String>: a
 * text field, a hint line, a Speak button and a list of phrase buttons. Each write to that state
 * triggers recomposition, which recomputes the hint and the button's enabled flag, so every
 * control stays in sync. The caller supplies the Context and the state and invokes the instance
 * inside a card's column.
 */
package com.ralmeria.leahcim

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card content of the lost-device screen: the user types or picks a phrase,
 * and the phone speaks it in the cloned voice or the fallback voice.
 */
internal class LostDeviceScreenColumnContent(private val context: Context, private val state: MutableState<String>) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(16.dp)) {
            Text("Make this phone speak", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = state.value,
                onValueChange = { state.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Text to speak") }
            )
            // The hint is recomputed from the current text on every recomposition, so it changes
            // with each keystroke.
            Text(
                if (ClonedVoice.hasClip(state.value))
                    "This one is pre-rendered — it will play in your real voice, instantly."
                else
                    "Not a pre-rendered phrase — will use the fast Kokoro voice.",
                style = MaterialTheme.typography.bodySmall
            )
            // Text that is empty or only whitespace, such as "   ", disables the button, so this
            // screen never passes blank text to speakOrFallback. The lambda reads state.value when
            // tapped, not when composed, so the latest text is spoken.
            Button(
                onClick = {
                    ClonedVoice.speakOrFallback(
                        context,
                        state.value
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.value.isNotBlank(),
                content = { Text("Speak") }
            )
            Text("Phrases in your own voice:", style = MaterialTheme.typography.labelSmall)
            for (phrase in ClonedVoice.availablePhrases()) {
                // Tapping a phrase only fills the text field; nothing is spoken until Speak is
                // pressed.
                TextButton(onClick = { state.value = phrase }) {
                    Text(phrase)
                }
            }
        }
    }
}
