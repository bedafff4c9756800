/*
 * The connection lock (set a password, lock, a wrong then the right password) and the accounts
 * (the first one becomes the admin, who adds another; a wrong password is refused with a message).
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)

    @After fun close() = app.close()

    @Test
    fun theConnectionLock() {
        app.launch()
        app.menu("Recordings")
        app.password("hunter22", repeat = true)
        app.waitFor("Meeting recordings")
        assertTrue(Stubs.call("/_stub/state").getBoolean("password_set"))
        app.tap("Back")
        app.menu("Lock")
        app.menu("Recordings")
        app.password("hunter2", repeat = false)
        app.waitFor("Wrong password")
        app.password("hunter22", repeat = false)
        app.waitFor("Meeting recordings")
    }

    @Test
    @Config(qualifiers = "w400dp-h780dp")   // room for the whole form; not on dialog tests (robolectric#8460)
    fun accounts() {
        app.launch()
        app.menu("Account")
        app.bootstrapAdmin()
        app.type("alex", "Username")
        app.type("secret2", "Password (6+ characters)")
        app.click("Add account")
        app.waitFor("regular")
        app.click("Log out on this device")
        app.type("alex", "Username")
        app.type("secret3", "Password")
        app.click("Log in")
        app.waitFor("Wrong username or password.")
        app.type("secret2", "Password")
        app.click("Log in")
        app.waitFor("Logged in as alex")
        app.waitFor("Regular account")
    }
}
