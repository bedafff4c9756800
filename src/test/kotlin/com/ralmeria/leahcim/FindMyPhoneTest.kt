/*
 * Find my phone: the service rings the alarm at full volume, vibrates, lights the torch, speaks
 * the message and opens the recovery screen, and undoes it all when stopped; the recovery screen
 * stops the alarm only past the device lock.
 */
package com.ralmeria.leahcim

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FindMyPhoneTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Starts the service the way the app does, then builds it from the intent that start queued
     * and runs create and onStartCommand; the ServiceController is returned so a test can destroy
     * it. Reading nextStartedService consumes that intent.
     */
    private fun ring() = FindMyPhoneService.start(app, "Call Ella", "c1", "ella-phone", recoveryScreen = true).let {
        Robolectric.buildService(FindMyPhoneService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun serviceRingsVibratesLightsSpeaksAndOpensRecovery() {
        val camera = app.getSystemService(CameraManager::class.java)!!
        // A camera with a flash is registered so the service has a torch to turn on.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", flash)
        val players = mutableListOf<MediaPlayer>()
        // Every data source gets empty media info so the player can be prepared, and each player
        // created is collected to be checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The alarm volume before ringing, to check it is put back once the service is destroyed.
        val volume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

        val service = ring()
        // Exactly one player must have been created.
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(vibrator.isVibrating)
        // The vibration pattern waits 0 ms, vibrates 800 ms and pauses 400 ms.
        assertArrayEquals(longArrayOf(0, 800, 400), vibrator.pattern)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertEquals("Call Ella", lastSpoken())
        val recovery = shadowOf(app).nextStartedActivity
        assertEquals(RecoveryActivity::class.java.name, recovery.component!!.className)
        assertEquals("ella-phone", recovery.getStringExtra("from"))

        // Destroying the service must stop the player, cancel the vibration, turn off the torch
        // and restore the saved volume.
        service.destroy()
        assertFalse(player.isPlaying)
        assertTrue(vibrator.isCancelled)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun recoveryScreenStopsTheAlarmPastTheLock() {
        ring()
        // Launches RecoveryActivity with the intent the service started, so it carries the same
        // extras as in the app.
        ActivityScenario.launch<RecoveryActivity>(shadowOf(app).nextStartedActivity).use {
            rule.onNodeWithText("Call Ella").assertExists()
            rule.onNodeWithText("From ella-phone at", substring = true).assertExists()
            // A fingerprint is set up: pressing Stop asks for it and the alarm rings on.
            rule.onNodeWithText("Stop alarm").performClick()
            rule.waitForIdle()
            // Nothing stopped the service: with authentication possible, the press only asks for
            // it.
            assertNull(shadowOf(app).nextStoppedService)
            // No lock at all: the press alone stops it.
            Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
            rule.onNodeWithText("Stop alarm").performClick()
            rule.waitForIdle()
            assertEquals(FindMyPhoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }
}
