/*
 * The client's answers to refusals and its reports, against the backend stand-in: a non-2xx
 * answer throws LeahcimApiException with the server's words, a server without /send says
 * "no_send_endpoint" (the chat then falls back to /chat), a command's report carries its ok flag,
 * and the delegate status shows the fingerprint of a key waiting for confirmation.
 */
package com.ralmeria.leahcim

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeahcimClientTest {
    private val prefs = LeahcimPrefs(ApplicationProvider.getApplicationContext())
    private val client = LeahcimClient(prefs)

    private fun refusal(call: suspend () -> Unit) =
        assertThrows(LeahcimApiException::class.java) { runBlocking { call() } }.message!!

    @Test
    fun refusalsThrowWithTheServersWords() {
        prefs.baseUrl = Stubs.freshBackend("--missing", "/send")
        val denied = refusal { client.listUsers() }
        assertTrue(denied, denied.startsWith("Server error 403") && "Only the admin" in denied)
        assertEquals("no_send_endpoint", refusal { client.sendAsync("hi", "c1") })
        assertTrue(refusal { client.sendChat("", "c1") }.startsWith("Server error 400: The message was empty"))
    }

    @Test
    fun reportsAndDelegateStatusReachBothWays() = runBlocking {
        prefs.baseUrl = Stubs.freshBackend()
        Stubs.call("/_stub/commands", JSONObject().put("action", "ring").put("target", "phone"))
        val cmd = client.collectCommands().single()
        client.reportCommand(cmd.id, ok = true, detail = "rang")
        val report = Stubs.call("/_stub/reports").getJSONArray("reports").getJSONObject(0)
        assertEquals(Triple(cmd.id, true, "rang"), Triple(report.getString("id"), report.getBoolean("ok"), report.getString("detail")))
        val fp = client.delegateRequestKey("-----BEGIN PUBLIC KEY-----")!!
        assertEquals(fp, client.delegateStatus().pendingKeyFingerprint)
    }
}
