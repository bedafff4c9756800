/*
 * Orbiting spark with a mutable angle and fixed radius, speed, size and phase.
 */
package com.ralmeria.leahcim

class Particle(var ang: Float, val rad: Float, val sp: Float, val sz: Float, val ph: Float)
