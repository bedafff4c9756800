/*
 * Renders a "Tests" card whose buttons exercise features by hand: one starts FindMyPhoneService
 * with fixed arguments, one stops it, and one passes the shared coroutine scope, client and status
 * state to sendTestCommand with "locate". An instance is called like a composable function with
 * the card's ColumnScope, as `Card { TestsSectionContent(...)(this) }`. Its constructor values are
 * captured once and reused on every recomposition.
 */
package com.ralmeria.leahcim

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class TestsSectionContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: LeahcimClient,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Tests", fontWeight = FontWeight.Bold)
            // The arguments are fixed, so every press starts the service with the same text and
            // the "local-test" tag.
            Button(
                onClick = {
                    FindMyPhoneService.start(context, "Alex, I'm over here.", "local-test", "this phone")
                },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Test ring") },
            )
            OutlinedButton(
                onClick = { FindMyPhoneService.stop(context) },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Stop ring") },
            )
            OutlinedButton(
                onClick = { sendTestCommand(scope, client, status, "locate") },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Test locate") },
            )
        }
    }
}
