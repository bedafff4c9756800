/*
 * Sends both kinds of Reach message from the screen, then reads back what was queued for the phone
 * target on the backend. The device id stored before launch must appear on every queued command.
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ReachTest {
    init {
        startAgainst(Stubs.freshBackend())
        prefs.senderDeviceId = "nora-phone"
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theSenderPhoneMakesHisPhoneSpeak() = with(rule) {
        tap("Reach")
        tap("Your wife needs you"); waitText("Sent — your wife needs you")
        type("What should his phone say?", "Dinner is ready"); tap("Say it with his phone")
        waitText("Sent — your message")
        // Collecting empties that queue, so exactly the two commands sent above are expected, in
        // the order they were sent.
        val sent = collect("phone")
        assertEquals(2, sent.length())
        for ((i, message) in listOf("Daniel, your wife needs you.", "Dinner is ready").withIndex()) {
            assertEquals("attention", sent.getJSONObject(i).getString("action"))
            assertEquals(message, sent.getJSONObject(i).getString("message"))
            assertEquals("nora-phone", sent.getJSONObject(i).getString("from_device"))
        }
    }
}
