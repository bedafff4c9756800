/*
 * Internal value pairing a display label with integer width and height.
 */
package com.ralmeria.leahcim

internal data class SizeOption(val label: String, val width: Int, val height: Int)
