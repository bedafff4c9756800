/*
 * Draws 28 rounded vertical bars mirrored about the canvas's horizontal centre, animated by a
 * phase that sweeps 0 to 2π every 1200 ms. While listening, bar heights follow a sine wave scaled
 * by level; while speaking, a faster, tighter wave with a fixed range; otherwise every bar sits at
 * a small flat height. Listening takes precedence when both flags are true.
 */
package com.ralmeria.leahcim

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.sin

@Composable
fun VoiceVisualizer(
    level: Float,
    listening: Boolean,
    speaking: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    heightDp: Int = 48,
) {
    val transition = rememberInfiniteTransition(label = "visualizer")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )

    // The draw lambda is rebuilt only when the flags, level or colour change; phase is a delegated
    // state read inside it at draw time, so each animation frame redraws without recomposing.
    val bars = remember(listening, speaking, level, color) {
        val draw: DrawScope.() -> Unit = {
            val barCount = 28
            val barWidth = size.width / barCount
            val midY = size.height / 2f
            for (i in 0 until barCount) {
                val x = i * barWidth + barWidth / 2f
                val amplitude = when {
                    listening -> {
                        // The sine is shifted from -1..1 to 0..1; with level 0.5 a bar then ranges
                        // from 0.15 to 0.575 of half the height.
                        val wave = (sin(phase + i * 0.9f) + 1f) / 2f
                        0.15f + 0.85f * level * wave
                    }
                    speaking -> {
                        val wave = (sin(phase * 2f + i * 0.55f) + 1f) / 2f
                        0.2f + 0.6f * wave
                    }
                    else -> 0.06f
                }
                // amplitude is a fraction of half the height, so 1.0 would reach both canvas
                // edges.
                val barHeight = midY * amplitude
                // Stroke width is half of each bar's slot, leaving equal gaps between bars.
                drawLine(
                    color = color,
                    start = Offset(x, midY - barHeight),
                    end = Offset(x, midY + barHeight),
                    strokeWidth = barWidth * 0.5f,
                    cap = StrokeCap.Round,
                )
            }
        }
        draw
    }

    Canvas(modifier = modifier
        .fillMaxWidth()
        .height(heightDp.dp), onDraw = bars)
}
