package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DelegateTest {
    init {
        startAgainst(Stubs.freshBackend())
        // Only the admin may make codes: this phone is logged in as the one the server was set up with.
        val admin = Stubs.call("/auth/bootstrap", JSONObject().put("username", "owner").put("password", "secret1"))
        prefs.userToken = admin.getString("token"); prefs.username = "owner"; prefs.userRole = "admin"
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun delegate() = Stubs.call("/_stub/state").getJSONObject("delegate")

    @Test
    fun theOwnersCodeRegistersTheSenderPhone() = with(rule) {
        menu("Delegate"); setPassword()
        tap("Make registration code"); waitText("Your recovery code")
        val code = delegate().getString("unused_code")
        waitText(code); tap("I have saved it"); back()
        // The same phone becomes the sender phone.
        menu("Settings"); type("Sender device id", "nora-phone"); tap("Save"); back()
        menu("Sister")
        type("Single-use registration code", code); tap("Register with this code")
        waitText("Sister is registered. You can approve from this phone now.")
        waitText("Go to approvals")
        assertTrue(delegate().getBoolean("active"))
    }
}
