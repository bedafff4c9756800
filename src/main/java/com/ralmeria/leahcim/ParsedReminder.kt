/*
 * Pairs a delay in milliseconds with a text label for a reminder.
 */
package com.ralmeria.leahcim

data class ParsedReminder(val delayMillis: Long, val label: String)
