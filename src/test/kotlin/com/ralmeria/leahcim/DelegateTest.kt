package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DelegateTest {
    /**
     * Runs during construction, before the rule launches MainActivity, so the admin's token, name
     * and role are already in prefs when the app starts.
     */
    init {
        startAgainst(Stubs.freshBackend())
        AndroidKeyStoreStandIn.install()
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
        // The code is taken from the stub, then required to appear on screen as well.
        val code = delegate().getString("unused_code")
        waitText(code); tap("I have saved it"); back()
        // The same phone becomes the sender phone.
        menu("Settings"); type("Sender device id", "nora-phone"); tap("Save"); back()
        menu("Sister")
        type("Single-use registration code", code); tap("Register with this code")
        waitText("Sister is registered. You can approve from this phone now.")
        waitText("Go to approvals")
        assertTrue(delegate().getBoolean("active"))
        // Sister's key: set up on her phone, confirmed on the owner's, then it approves.
        tap("Set up on this device"); waitText("Read this to Peter:")
        // Blanking the sender device id makes the phone act as the owner again so the Delegate
        // screen can confirm the key; the next step sets the id back so it acts as the sister.
        prefs.senderDeviceId = ""; back(); menu("Delegate")
        tap("It matches. Confirm her approval key"); waitText("Set up. Her approvals need her own fingerprint.")
        prefs.senderDeviceId = "nora-phone"; back(); menu("Sister")
        Stubs.call("/_stub/approvals", JSONObject().put("summary", "Post the photo"))
        tap("Go to approvals"); tap("Biometric to approve")
        BiometricStandIn.succeed(activity)
        waitText("Approved.")
        // The decision the stub recorded is the first in its "decided" array.
        assertEquals("approved", Stubs.call("/_stub/approvals").getJSONArray("decided").getJSONObject(0).getString("decision"))
    }
}
