/*
 * The full-screen recovery alert that RecoveryActivity shows over the lock screen: white text on
 * dark red, the message large in the middle, who sent it and when, and one large "Stop alarm"
 * button whose press goes to onStop (the activity asks for authentication there).
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val DarkRed = Color(0xFF7F0000)

@Composable
fun RecoveryScreen(message: String, from: String, at: String, onStop: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(DarkRed).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = Color.White,
            fontSize = 34.sp,
            lineHeight = 40.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text("From $from at $at", color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
        Button(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = DarkRed),
        ) {
            Text("Stop alarm", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
