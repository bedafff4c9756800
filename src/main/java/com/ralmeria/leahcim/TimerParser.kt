/*
 * Turns free-text requests such as "set a timer for ten minutes to stretch" into a ParsedReminder
 * holding a delay in milliseconds and a label. parse runs one case-insensitive regex, reads the
 * count as an article, digits or number words, scales it by the unit, and uses "Reminder" when no
 * label follows. describeDelay does the reverse, rendering a delay as whole seconds, minutes or
 * hours.
 */
package com.ralmeria.leahcim

object TimerParser {
    // Matches "remind me/set (a) timer/reminder/alarm (in|for) 30 seconds/minutes/hours (to|that) <label>"
    // Also allows digits, word numbers ("ten minutes"), and compound ("twenty five minutes")
    private val TIMER_PATTERN = Regex(
        """(?:remind me|set\s+(?:a|an)?\s*(?:timer|reminder|alarm)|timer|reminder|alarm)\s*(?:in|for)\s+(a|an|\d+|[a-zA-Z]+(?:[\s-][a-zA-Z]+)?)\s*(second|sec|minute|min|hour|hr)s?\b(?:\s*(?:to|that)\s+(.+))?""",
        RegexOption.IGNORE_CASE,
    )

    private val ONES = mapOf(
        "one" to 1L, "two" to 2L, "three" to 3L, "four" to 4L, "five" to 5L,
        "six" to 6L, "seven" to 7L, "eight" to 8L, "nine" to 9L, "ten" to 10L,
        "eleven" to 11L, "twelve" to 12L, "thirteen" to 13L, "fourteen" to 14L,
        "fifteen" to 15L, "sixteen" to 16L, "seventeen" to 17L, "eighteen" to 18L,
        "nineteen" to 19L,
    )
    private val TENS = mapOf(
        "twenty" to 20L, "thirty" to 30L, "forty" to 40L, "fifty" to 50L, "sixty" to 60L,
    )

    // Converts spoken words like "ten" or "twenty five" into a number
    private fun wordsToNumber(text: String): Long? {
        val normalized = text.trim().lowercase().replace("-", " ")
        val words = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        return when (words.size) {
            1 -> ONES[words[0]] ?: TENS[words[0]]
            2 -> {
                val tens = TENS[words[0]] ?: return null
                val ones = ONES[words[1]] ?: return null
                // Only a tens word followed by a single digit is accepted, so "twenty five" gives
                // 25 while "twenty ten" gives null.
                if (ones < 10) tens + ones else null
            }
            else -> null
        }
    }

    fun parse(text: String): ParsedReminder? {
        // find searches anywhere in the text, so surrounding words before the trigger phrase do
        // not stop a match.
        val match = TIMER_PATTERN.find(text.trim()) ?: return null
        val (countRaw, unitRaw, labelRaw) = match.destructured

        val count: Long = when {
            countRaw.equals("a", ignoreCase = true) || countRaw.equals("an", ignoreCase = true) -> 1L
            // A digit run too long for Long fails here, and wordsToNumber then rejects it too, so
            // parse returns null.
            countRaw.toLongOrNull() != null -> countRaw.toLong()
            else -> wordsToNumber(countRaw) ?: return null
        }

        val unitMs = when {
            unitRaw.startsWith("sec", ignoreCase = true) -> 1_000L
            unitRaw.startsWith("min", ignoreCase = true) -> 60_000L
            else -> 3_600_000L
        }

        val delayMillis = count * unitMs
        // A count of zero, such as "in 0 seconds", yields no reminder.
        if (delayMillis <= 0) return null

        val label = labelRaw.trim().takeIf { it.isNotBlank() } ?: "Reminder"
        return ParsedReminder(delayMillis, label)
    }

    fun describeDelay(delayMillis: Long): String {
        val totalSeconds = delayMillis / 1000
        return when {
            // Integer division truncates rather than rounds: 90_000 ms gives "1 minute" and
            // 5_400_000 ms gives "1 hour".
            totalSeconds < 60 -> "$totalSeconds second${if (totalSeconds != 1L) "s" else ""}"
            totalSeconds < 3_600 -> {
                val m = totalSeconds / 60
                "$m minute${if (m != 1L) "s" else ""}"
            }
            else -> {
                val h = totalSeconds / 3_600
                "$h hour${if (h != 1L) "s" else ""}"
            }
        }
    }
}
