/*
 * Each step eases level toward the clamped target, kept above a sine breathing floor, blends the
 * colours toward the state's, and turns the particles by spin and level.
 */
package com.ralmeria.leahcim

import kotlin.math.max
import kotlin.math.sin

/** Simple step-interpolated animation model with a living-breath floor. */
class OrbPhysics {
    var level = 0f
    var t = 0f
    var cur = OrbState.LISTENING
    /**
     * Copies, so these arrays are separate from the enum's shared ones.
     */
    val colA = cur.a.copyOf()
    val colB = cur.b.copyOf()
    val colGlow = cur.glow.copyOf()

    fun step(dt: Float, target: Float, state: OrbState, particles: List<Particle>) {
        cur = state
        t += dt

        // Living floor: gentle breathing shimmer.
        val breathe = 0.10f + 0.05f * sin(t * 0.9f)
        val goal = max(target.coerceIn(0f, 1f), breathe)

        // Smooth attack/decay so the ring shimmers instead of jumping.
        val rate = if (goal > level) 0.35f else 0.08f
        // From level 0.2 toward goal 0.6, a step closes 0.35 of the gap and reaches 0.34; falling
        // closes only 0.08.
        level += (goal - level) * rate

        lerpInto(colA, state.a, 0.06f)
        lerpInto(colB, state.b, 0.06f)
        lerpInto(colGlow, state.glow, 0.06f)

        for (p in particles) {
            p.ang += p.sp * cur.spin * 0.02f * (1f + level * 1.5f)
        }
    }
}
