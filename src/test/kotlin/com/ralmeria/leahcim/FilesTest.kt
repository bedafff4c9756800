/*
 * Uploads a file through the system picker. The Files screen starts empty; tapping upload starts a
 * GET_CONTENT activity for result, which the test answers through Robolectric with a file Uri; the
 * screen then reports the stored name and byte count and lists the file.
 */
package com.ralmeria.leahcim

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class FilesTest {
    init { startAgainst(Stubs.freshBackend()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aPickedFileIsUploadedAndListed() = with(rule) {
        menu("Files"); waitText("No files yet.")
        // "twelve bytes" is 12 ASCII characters, so the file holds 12 bytes, the size both
        // messages show.
        val file = File(activity.cacheDir, "notes.txt").apply { writeText("twelve bytes") }
        tap("Upload a file")
        // The user picks the file in the system picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Answers the picker with RESULT_OK and the file's Uri, as a user's pick would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitText("Stored the file notes.txt (12 bytes).")
        waitText("notes.txt")
        waitText("12 B", substring = true)
    }
}
