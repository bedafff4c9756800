/*
 * Shows a full-screen alert over the lock screen that the user can dismiss only through device
 * authentication. onCreate wakes the screen, reads the message and sender from the launching
 * intent, stamps the current time and renders RecoveryScreen, whose stop action calls
 * authenticateThenStop. Only a successful prompt, or a device with no usable authenticator,
 * reaches stopAlarmAndFinish. That method stops FindMyPhoneService and closes the activity.
 */
package com.ralmeria.leahcim

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor

class RecoveryActivity : FragmentActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 27 the activity methods replace the window flags; only the older path also adds
        // FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // Missing extras become empty strings, so the ifBlank defaults passed to RecoveryScreen
        // supply the text.
        val message = intent.getStringExtra("message").orEmpty()
        val from = intent.getStringExtra("from").orEmpty()
        // The time shown is when the activity was created, in the device locale, for example 9:05
        // PM.
        val at = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

        setContent {
            LeahcimTheme {
                RecoveryScreen(
                    message.ifBlank { "Leahcim is trying to get your attention." },
                    from.ifBlank { "Leahcim" },
                    at,
                    { authenticateThenStop() }
                )
            }
        }
    }

    /** Swallow back so the only way out is the biometric gate. */
    @Deprecated("Deliberately swallowed so the alarm survives a back press")
    override fun onBackPressed() {
        // Intentionally empty.
    }

    /** Biometric/PIN gate before the alarm is stopped. */
    private fun authenticateThenStop() {
        val executor: Executor = ContextCompat.getMainExecutor(this)
        val auth = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Either a weak biometric or the device PIN, pattern or password counts; any other result
        // means neither is set up or usable.
        val canAuth = BiometricManager.from(this).canAuthenticate(auth)
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            // No biometric or PIN available: the button press alone stops the alarm.
            stopAlarmAndFinish()
            return
        }
        val prompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Callbacks arrive on the main executor, so finishing the activity here happens on
                // the UI thread.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    stopAlarmAndFinish()
                }
                // onAuthenticationError/Failed -> stay in the trap.
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Stop the alarm")
            .setSubtitle("Fingerprint or device PIN")
            .setAllowedAuthenticators(auth)
            .build()
        prompt.authenticate(info)
    }

    private fun stopAlarmAndFinish() {
        // The service is stopped before finish so the alarm ends even though this screen is what
        // started the dismissal.
        FindMyPhoneService.stop(this)
        finish()
    }
}
