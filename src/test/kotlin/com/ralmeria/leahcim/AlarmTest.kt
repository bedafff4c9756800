package com.ralmeria.leahcim

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AlarmTest {
    /**
     * Placed above the rule so that it runs first, before the rule is created and MainActivity
     * starts.
     */
    init { startAgainst(Stubs.freshBackend()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theKeypadArmsAndDisarmsWithThePinAndLocksOutAfterWrongOnes(): Unit = with(rule) {
        menu("House alarm"); setPassword(); waitText("DISARMED")
        fun enter(pin: String, button: String) { pin.forEach { tap("$it") }; tap(button) }
        enter("1234", "Arm Away"); waitText("Armed Away."); waitText("ARMED - AWAY")
        enter("1234", "Disarm"); waitText("Disarmed."); waitText("DISARMED")
        enter("9999", "Disarm"); waitText("Wrong PIN. 2 tries left.")
        enter("9999", "Disarm"); waitText("Wrong PIN. 1 try left.")
        enter("9999", "Disarm"); waitText("Locked after too many wrong PINs. Try again in 5 min.")
        waitText("Keypad locked for about 5 min.")
        onNodeWithText("Disarm").assertIsNotEnabled()
    }
}
