/*
 * Renders the Lost Mode card, with a short explanation, a Start button gated on the fine flag and
 * a Stop button. Each button calls LostModeService through the stored Context and writes a result
 * message into the shared status state. The caller owns both state holders and must keep fine
 * current.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class LostModeSectionContent(
    private val context: Context,
    private val fine: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Lost Mode", fontWeight = FontWeight.Bold)
            Text(
                "Reports this phone's position about once a minute, with battery and " +
                    "network state. Android shows a permanent notification the whole time" +
                    " it is running — that is required and cannot be hidden.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Reading fine.value during composition subscribes this content to the flag, so the
            // Start button's enabled state updates whenever the flag changes.
            val hasFineLocation = fine.value
            // start returns a Boolean: true sets "Lost Mode on" and false sets the
            // missing-permission message. That message can still appear even though this button is
            // only enabled while fine is true.
            Button(
                onClick = {
                    if (LostModeService.start(context)) status.value = "Lost Mode on"
                    else status.value = "Could not start — location permission missing"
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = hasFineLocation,
                content = { Text("Start Lost Mode") },
            )
            // Stop sets "Lost Mode off" unconditionally, without checking the service state. It
            // has no enabled condition, so it stays usable when fine is false.
            OutlinedButton(
                onClick = {
                    LostModeService.stop(context)
                    status.value = "Lost Mode off"
                },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Stop Lost Mode") },
            )
        }
    }
}
