package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class ApprovalsTest {
    init {
        startAgainst(Stubs.freshBackend())
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The stub's JSON answer is returned; the first test reads its "id" to address a second
     * request directly.
     */
    private fun queue(summary: String, detail: String) =
        Stubs.call("/_stub/approvals", JSONObject().put("summary", summary).put("detail", detail))

    /**
     * Reads the first entry of the stub's "decided" array; each test makes one decision, so this
     * is the one just taken.
     */
    private fun decided() = Stubs.call("/_stub/approvals").getJSONArray("decided").getJSONObject(0)

    /**
     * Matching is by substring, so a text shown inside a longer node counts too: "Tidy the notes"
     * counts 2 because it shows as the title and as the what.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test
    fun aRequestIsApprovedWithASignatureOverItsNonce() = with(rule) {
        menu("Approvals"); setPassword()
        tap("Set up fingerprint approval"); waitText("Recreate approval key")
        queue("Publish", "COMMAND\ngit push origin main")
        mainClock.advanceTimeBy(5_000) // the next poll
        tap("Biometric to approve")
        BiometricStandIn.succeed(activity)
        waitText("Approved.")
        val approval = decided()
        assertEquals("approved", approval.getString("decision"))
        // The stand-in checked the signature over that request's nonce: over another's it is refused.
        val other = queue("Publish again", "COMMAND\ngit push origin main").getString("id")
        // Posts the first approval's signature straight to the second request's approve endpoint,
        // bypassing the UI, so only the stub's verification decides.
        val refused = Stubs.call("/approvals/$other/approve", JSONObject().put("signature", approval.getString("signature")))
        assertTrue(refused.getString("detail").contains("does not verify"))
    }

    @Test
    fun aRequestIsDenied() = with(rule) {
        // Queued before the screen opens, so the card is there on the first load with no poll
        // needed.
        queue("Delete the logs", "COMMAND\nrm -rf logs")
        menu("Approvals"); setPassword()
        tap("Deny"); waitText("Denied.")
        assertEquals("denied", decided().getString("decision"))
        // After the deny, no node may still carry the summary.
        assertEquals(0, count("Delete the logs"))
    }

    @Test
    fun eachCardSaysWhatItsCommandWillDo() = with(rule) {
        queue("Tidy the notes", "Move old notes to the archive")                     // no command marker
        queue("Look", "Checking first\ncommand\nls -la /tmp")                            // read-only
        queue("Save", "COMMAND\nls /tmp>out.txt")                                        // a write marker wins
        queue("Inventory", "COMMAND\ndir C:/Exampleuser_workspace/scripts leahcim-core/leahcim_core site-packages")
        queue("Ship", "COMMAND\ngit commit -m wip && git push")                         // push before commit
        queue("Clean", "COMMAND\ndir C:/Exampleuser_workspace/scripts leahcim-core/leahcim_core site-packages; rm -rf build")
        queue("Model", "COMMAND\necho model del x")                                      // "del" mid-line: a write
        queue("Run the tests", "COMMAND\npython run.py")                                 // unclassified
        menu("Approvals"); setPassword()
        // Eight requests were queued, so eight Deny buttons mean every card has rendered before
        // the texts are counted.
        waitUntil(20_000) { count("Deny") == 8 }
        assertEquals(2, count("Tidy the notes")) // title and what
        assertEquals(1, count("Move old notes to the archive")) // the whole detail as the command
        assertEquals(1, count("This appears to be read-only inspection."))
        assertEquals(1, count("ls -la /tmp"))
        assertEquals(1, count("This is a read-only inventory check."))
        assertEquals(2, count("Read-only check"))
        assertEquals(1, count("This command will push committed Git changes"))
        assertEquals(0, count("This command will create a Git commit"))
        assertEquals(1, count("This command includes a delete operation"))
        // The two cards marked as writes by their comments, Save and Model, give the 2.
        assertEquals(2, count("This command includes an operation that can write"))
        // Like the card without a command, this unclassified one shows its summary twice.
        assertEquals(2, count("Run the tests"))
    }
}
