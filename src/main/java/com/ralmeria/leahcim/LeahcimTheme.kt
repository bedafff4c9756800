/*
 * The app's look: a dark Material 3 colour scheme with a blue primary and light text on dark
 * surfaces, and the back arrow every screen puts in its top bar's navigation slot.
 */
package com.ralmeria.leahcim

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LeahcimColors = darkColorScheme(
    primary = Color(0xFF60A5FA),
    onPrimary = Color(0xFF0B1A2E),
    primaryContainer = Color(0xFF1E3A5F),
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF6EE7B7),
    onSecondary = Color(0xFF052E22),
    background = Color(0xFF0F141B),
    onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF141A22),
    onSurface = Color(0xFFE5E7EB),
    surfaceVariant = Color(0xFF263040),
    onSurfaceVariant = Color(0xFFCBD5E1),
    error = Color(0xFFF87171),
    onError = Color(0xFF2D0A0A),
)

@Composable
fun LeahcimTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LeahcimColors, content = content)
}

/** Top-bar back arrow: `navigationIcon = { BackButton(onBack) }`. */
@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
