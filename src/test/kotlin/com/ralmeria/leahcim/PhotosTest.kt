/*
 * Generates an image on the Photos screen against a fresh backend and an image server, both
 * started by Stubs, and then kills the image server to get the failure message. The chosen size
 * appears as text. It must also set the shown image's aspect ratio.
 */
package com.ralmeria.leahcim

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PhotosTest {
    init {
        startAgainst(Stubs.freshBackend())
        prefs.comfyUrl = Stubs.freshComfy()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsAnImageOfTheChosenSizeAndTheErrorOnceTheServerIsGone() = with(rule) {
        menu("Photos"); setPassword()
        type("Prompt", "a red barn")
        tap("Portrait 832x1216"); tap("Generate")
        waitText("832x1216")
        // The image fills the width and keeps the picture's own proportions.
        val size = onNodeWithContentDescription("a red barn").fetchSemanticsNode().size
        // Height over width must be 1216 / 832, about 1.46, within 0.01.
        assertEquals(1216f / 832f, size.height.toFloat() / size.width, 0.01f)
        Stubs.stop("comfyui.py")
        tap("Generate")
        waitText("Couldn't generate: ", substring = true)
    }
}
