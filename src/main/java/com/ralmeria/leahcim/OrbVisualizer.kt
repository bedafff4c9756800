/*
 * Draws an animated orb that reacts to an audio level in Compose. A frame loop passes the elapsed
 * time, the latest level and a state built from the speaking and listening flags to
 * OrbPhysics.step. It then writes the frame timestamp into state so the Canvas redraws. drawOrb
 * reads the physics fields and the particle list to paint, additively, an aura, sparks, wobbling
 * blobs, a core and a ring.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Full turn in radians (2π) as a Float, used for random angles and path sampling.
 */
private const val TAU = 6.2831855f

@Composable
fun OrbVisualizer(level: Float, listening: Boolean, speaking: Boolean, modifier: Modifier = Modifier) {
    // rememberUpdatedState lets the endless effect below read the newest level and state without
    // restarting the loop.
    val curLevel by rememberUpdatedState(level)
    val curState by rememberUpdatedState(
        when {
            // Speaking takes priority over listening, and neither flag gives THINKING.
            speaking -> OrbState.SPEAKING
            listening -> OrbState.LISTENING
            else -> OrbState.THINKING
        }
    )
    // Seventy particles are created once with angle 0 to TAU, rad 0.9 to 2.7, sp 0.2 to 1.0, sz 0
    // to 1 and phase 0 to TAU.
    val particles = remember { List(70) { Particle(Random.nextFloat() * TAU, 0.9f + Random.nextFloat() * 1.8f, 0.2f + Random.nextFloat() * 0.8f, Random.nextFloat(), Random.nextFloat() * TAU) } }
    val phys = remember { OrbPhysics() }
    val frame = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        var last = 0L
        // The first frame assumes 0.016 s, and later gaps are clamped to 0 to 0.05 s, so a 200 ms
        // stall is stepped as only 0.05 s.
        while (true) withFrameNanos { now ->
            val dt = if (last == 0L) 0.016f else ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            phys.step(dt, curLevel, curState, particles)
            frame.longValue = now
        }
    }
    Canvas(modifier) {
        frame.longValue // subscribe to each frame redraw
        drawOrb(phys, particles)
    }
}

/**
 * Linear interpolation, for example lerp(10, 20, 0.25) = 12.5.
 */
private fun lerp(a: Float, b: Float, k: Float) = a + (b - a) * k

/**
 * Blends the first three entries of dst toward to in place, so both arrays need at least three
 * elements.
 */
internal fun lerpInto(dst: FloatArray, to: FloatArray, k: Float) {
    dst[0] = lerp(dst[0], to[0], k); dst[1] = lerp(dst[1], to[1], k); dst[2] = lerp(dst[2], to[2], k)
}

/**
 * Colour channels are on a 0 to 255 scale and are divided to 0 to 1, and alpha is clamped to 0 to
 * 1.
 */
private fun rgb(c: FloatArray, alpha: Float) =
    Color(c[0] / 255f, c[1] / 255f, c[2] / 255f, alpha.coerceIn(0f, 1f))

private fun DrawScope.drawOrb(phys: OrbPhysics, particles: List<Particle>) {
    val cx = size.width / 2f; val cy = size.height * 0.5f
    // The base radius is 16% of the shorter side, and at level 1 the radius reaches 1.9 times
    // base, plus or minus 5% of breathing.
    val base = min(size.width, size.height) * 0.16f
    val t = phys.t; val lv = phys.level
    val r = base * (1f + 0.9f * lv + 0.05f * sin(t * 1.7f))

    // ambient aura
    drawRect(
        Brush.radialGradient(
            0f to rgb(phys.colGlow, 0.28f + 0.35f * lv),
            0.5f to rgb(phys.colGlow, 0.05f),
            1f to Color.Transparent,
            center = Offset(cx, cy), radius = r * 4.2f
        ),
        blendMode = BlendMode.Plus
    )

    // orbiting sparks
    for (p in particles) {
        // At level 0 each spark sits at a fixed r·(1.15 + 0.55·rad), and level adds a swing of
        // ±1.1·r at the particle's own speed and phase.
        val rr = r * (1.15f + p.rad * 0.55f + 1.1f * lv * sin(t * p.sp + p.ph))
        val px = cx + cos(p.ang) * rr
        // The 0.92 factor squashes the orbit into a slightly flattened ellipse.
        val py = cy + sin(p.ang) * rr * 0.92f
        val sz = (1.2f + 2.4f * p.sz) * (1f + 1.6f * lv)
        val al = (0.15f + 0.5f * lv * p.sz)
        drawCircle(rgb(phys.colGlow, al), sz, Offset(px, py), blendMode = BlendMode.Plus)
    }

    // layered wobbling blobs, drawn from the outermost layer inwards
    val layers = 5
    for (l in layers downTo 1) {
        // k runs from 1 for the outermost layer (radius 1.3r, pure colB) down to 0.2 (radius 0.7r,
        // 80% toward colA).
        val k = l / layers.toFloat()
        val rr = r * (0.55f + 0.75f * k)
        val col = FloatArray(3) { lerp(phys.colB[it], phys.colA[it], 1f - k) }
        val sp = phys.cur.spin * 4.0f
        val path = Path()
        val n = 90
        // 0..n is inclusive, so there are 91 points and the last one lands back on the first at
        // TAU.
        for (i in 0..n) {
            val a = i / n.toFloat() * TAU
            // Two fixed harmonics give up to ±11% of wobble, and chaos times level adds more only
            // while sound is present.
            val wob = 1f + 0.06f * sin(a * 3f + t * 1.3f * sp + l) +
                0.05f * sin(a * 5f - t * 1.1f + l * 2f) +
                phys.cur.chaos * lv * 0.22f * sin(a * 4f + t * 3f + l)
            val x = cx + cos(a) * rr * wob; val y = cy + sin(a) * rr * wob
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        drawPath(
            path,
            Brush.radialGradient(
                0f to rgb(col, 0.1f * k),
                .7f to rgb(col, 0.06f * k),
                1f to Color.Transparent,
                center = Offset(cx - rr * 0.25f, cy - rr * 0.3f), radius = rr * 1.15f
            ),
            blendMode = BlendMode.Plus
        )
    }

    // white-hot core
    drawCircle(
        Brush.radialGradient(
            0f to Color.White.copy(alpha = 0.9f),
            0.18f to rgb(phys.colA, 0.95f),
            0.6f to rgb(phys.colB, 0.5f),
            1f to Color.Transparent,
            center = Offset(cx - r * 0.28f, cy - r * 0.32f), radius = r * 1.05f
        ),
        r, Offset(cx, cy), blendMode = BlendMode.Plus
    )

    // outer ring when the level is audible
    if (lv > 0.05f) {
        // The thin ring is drawn only above level 0.05 and expands from 1.3r toward 1.9r as level
        // rises.
        drawCircle(
            rgb(phys.colGlow, 0.4f * lv), r * (1.3f + 0.6f * lv), Offset(cx, cy),
            style = Stroke(1.5f), blendMode = BlendMode.Plus
        )
    }
}
