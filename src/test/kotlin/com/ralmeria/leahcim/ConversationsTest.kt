/*
 * The Chats screen behind the menu: a new chat, switching back, deleting one (it stays gone when
 * the server's list is read again) and importing the server's chats, with the phone's titles
 * sent up to the server.
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)

    @After fun close() = app.close()

    @Test
    fun newSwitchDeleteAndImport() {
        app.launch()
        app.send("first chat")
        app.waitFor("You said: first chat")
        app.menu("Chats")   // behind the connection lock and the login
        app.password("hunter22", repeat = true)
        app.bootstrapAdmin()
        app.click("Back")
        app.menu("Chats")
        app.waitFor("• first chat")
        app.click("New chat")
        app.waitGone("You said: first chat")
        app.send("second chat")
        app.waitFor("You said: second chat")

        app.menu("Chats")
        app.click("first chat")
        app.waitFor("You said: first chat")
        app.menu("Chats")
        app.tap("Delete second chat")
        app.waitGone("second chat")
        app.tap("Back")

        Stubs.call("/chat", JSONObject().put("conversation_id", "laptop").put("message", "from the laptop"))
        app.menu("Chats")
        app.waitFor("Chat laptop")   // the server's list was read again
        assertFalse(app.has("second chat"))
        assertTrue(Stubs.call("/conversations").toString().contains("\"title\":\"first chat\""))

        app.click("Import from server")
        app.waitFor("Imported 3 chats.")
        assertFalse(app.has("second chat"))
        app.click("Chat laptop")
        app.waitFor("You said: from the laptop")
    }
}
