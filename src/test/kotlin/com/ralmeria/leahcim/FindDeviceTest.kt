/*
 * Tapping wake on the Find my phone screen has to queue a "find" command for the other phone. The
 * test reads that queue with collect on ApprovalWatchService.ELLA_QUEUE and checks the action, the
 * message spoken to the finder and the sending device.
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
class FindDeviceTest {
    init { startAgainst(Stubs.freshBackend()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun wakeQueuesAFindForThatPhone() = with(rule) {
        menu("Find my phone"); tap("Wake Nora's phone")
        waitText("Sent — ringing Nora's phone", substring = true)
        // The wake is the only thing queued, so it is the first entry.
        val find = collect(ApprovalWatchService.ELLA_QUEUE).getJSONObject(0)
        assertEquals("find", find.getString("action"))
        assertEquals("Nora, your phone is being found.", find.getString("message"))
        assertEquals("sam-phone", find.getString("from_device"))
    }
}
