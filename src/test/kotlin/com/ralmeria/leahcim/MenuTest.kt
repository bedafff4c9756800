/*
 * Walks every menu item on a phone-sized screen against a fresh Stubs backend and checks that each
 * opens its own screen. The steps must run in this order because they share server state. The
 * first locked item sets the password. Lock then re-locks, so Photos has to ask for that password.
 * The admin account made for Chats is the one the Account item shows later. The last item changes
 * a stored preference instead of opening a screen.
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {
    init { startAgainst(Stubs.freshBackend()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun everyItemOpensItsScreenAndTheLockedOnesAskForThePasswordFirst() = with(rule) {
        waitText("Online")
        // The server has no password yet: a locked item asks to set one, then opens.
        menu("Approvals"); setPassword(); waitText("Nothing waiting."); back()
        // Locked again, it asks for that password and refuses a wrong one.
        menu("Lock"); menu("Photos"); waitText("Unlock")
        // Matches only the clickable node labelled Unlock, since that text can sit on more than
        // one node.
        val unlock = onNode(hasText("Unlock") and hasClickAction())
        type("Password", "wrong"); unlock.performClick(); waitText("Wrong password")
        // Text input appends, so the wrong password is cleared before the right one is typed.
        onNodeWithText("Password").performTextClearance()
        type("Password", "open sesame"); unlock.performClick(); waitText("Generate"); back()
        // Chats also needs a login: the account screen comes first.
        menu("Chats"); waitText("Set up your admin account")
        type("Username", "owner"); type("Password", "secret1"); tap("Create admin account")
        waitText("Logged in as owner"); back()
        menu("Chats"); waitText("Import from server"); back()
        for ((item, shows) in listOf(
            "Account (owner)" to "Logged in as owner", "Delegate" to "What Sister will do",
            "Files" to "No files yet.", "Recordings" to "Meeting recordings", "House alarm" to "DISARMED",
            "Find my phone" to "Wake Leahcim phone", "Settings" to "Server URL",
        )) { menu(item); waitText(shows); back() }
        // The label names the current state, off, so tapping it turns voice out on, and the stored
        // preference must show that.
        menu("Voice out: off")
        assertTrue(prefs.voiceOutEnabled)
    }
}
