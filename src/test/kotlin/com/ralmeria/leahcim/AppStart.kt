/*
 * The README's start command: launches MainActivity under Robolectric against the backend
 * stand-in (with the stand-ins for the device parts that Robolectric lacks), saves a screenshot
 * to target/app-start.png and prints the texts on screen. Not a test (surefire skips the name);
 * run it with -Dtest=AppStart.
 */
package com.ralmeria.leahcim

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class AppStart {
    init {
        LeahcimPrefs(ApplicationProvider.getApplicationContext()).baseUrl = Stubs.freshBackend()
        // The device parts Robolectric lacks: the Android Keystore and the Downloads provider.
        AndroidKeyStoreStandIn.install()
        DownloadsProvider.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        Thread.sleep(1500)
        rule.waitForIdle()
        val activity = rule.activity
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/app-start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(rule.onRoot(useUnmergedTree = false).printToString())
        println("Screenshot: ${out.absolutePath}")
    }
}
