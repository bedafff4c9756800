/*
 * Defines three orb states, each holding two three-number colour stops, a glow colour, a spin
 * factor that scales particle rotation in OrbPhysics, and a chaos amount.
 */
package com.ralmeria.leahcim

/** Visual states of the orb: colour stops, glow colour, spin speed and chaos. */
enum class OrbState(
    val a: FloatArray, val b: FloatArray, val glow: FloatArray, val spin: Float, val chaos: Float,
) {
    LISTENING(floatArrayOf(90f, 150f, 255f), floatArrayOf(40f, 90f, 200f), floatArrayOf(70f, 120f, 255f), 0.12f, 0.55f),
    THINKING(floatArrayOf(180f, 120f, 255f), floatArrayOf(110f, 60f, 210f), floatArrayOf(150f, 90f, 255f), 0.55f, 1.15f),
    SPEAKING(floatArrayOf(120f, 240f, 210f), floatArrayOf(40f, 180f, 190f), floatArrayOf(90f, 235f, 210f), 0.30f, 0.90f),
}
