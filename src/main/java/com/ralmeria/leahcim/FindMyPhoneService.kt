/*
 * Makes a lost phone findable: a foreground service (type mediaPlayback) that loops the default
 * alarm sound at full alarm volume, vibrates in a repeating pattern, turns the torch on and speaks
 * the message, in the cloned voice when a clip exists. When asked it also opens RecoveryActivity,
 * both directly and as the ongoing notification's full-screen intent. Each hardware step is
 * wrapped on its own, so a phone without a torch or vibrator still rings. A second start replaces
 * the running alarm; onDestroy undoes every step and puts the alarm volume back.
 */
package com.ralmeria.leahcim

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat

class FindMyPhoneService : Service() {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var torchId: String? = null
    private var voice: VoiceEngine? = null
    // The alarm volume before the first start, put back in onDestroy.
    private var savedVolume: Int? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = intent?.getStringExtra(EXTRA_MESSAGE).orEmpty()
            .ifBlank { "Leahcim is trying to find this phone." }
        val from = intent?.getStringExtra(EXTRA_FROM).orEmpty()
        val recovery = intent?.getBooleanExtra(EXTRA_RECOVERY, false) ?: false
        startForeground(
            NOTIFICATION_ID, notification(message, from, recovery),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        // A repeated start rings again with the new message instead of stacking a second alarm.
        silence()
        startAlarm()
        startVibration()
        setTorch(true)
        speak(message)
        // Android may block an activity start from the background; the full-screen intent on the
        // notification is the other way the recovery screen appears.
        if (recovery) runCatching { startActivity(recoveryIntent(message, from)) }
        // Not sticky: a killed alarm is not brought back without its message.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        silence()
        val am = getSystemService(AudioManager::class.java)
        savedVolume?.let { v -> runCatching { am?.setStreamVolume(AudioManager.STREAM_ALARM, v, 0) } }
        savedVolume = null
        super.onDestroy()
    }

    /** Stops the sound, vibration, torch and speech, each on its own so one failure skips none. */
    private fun silence() {
        player?.let { p -> runCatching { p.stop() }; runCatching { p.release() } }
        player = null
        vibrator?.let { v -> runCatching { v.cancel() } }
        vibrator = null
        setTorch(false)
        voice?.let { v -> runCatching { v.stopSpeaking() } }
        voice = null
    }

    private fun startAlarm() {
        runCatching {
            val am = getSystemService(AudioManager::class.java)!!
            if (savedVolume == null) savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(
                AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0,
            )
        }
        // The user's alarm sound first; the bundled approval chime when there is none or it fails.
        val bundled = Uri.parse("android.resource://$packageName/${R.raw.approval_alert}")
        val sources = listOfNotNull(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), bundled)
        player = sources.firstNotNullOfOrNull { uri -> runCatching { loopingPlayer(uri) }.getOrNull() }
    }

    private fun loopingPlayer(uri: Uri): MediaPlayer {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(ALARM_ATTRIBUTES)
            mp.setDataSource(this, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
        } catch (e: Throwable) {
            runCatching { mp.release() }
            throw e
        }
        return mp
    }

    @Suppress("DEPRECATION")
    private fun startVibration() {
        runCatching {
            val v = getSystemService(VibratorManager::class.java)?.defaultVibrator
                ?: getSystemService(Vibrator::class.java)
            // Waits 0 ms, buzzes 800 ms, pauses 400 ms, and repeats from index 0 until cancelled.
            v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0), ALARM_ATTRIBUTES)
            vibrator = v
        }
    }

    /** Switches the torch of the first camera that has a flash; off only touches that camera. */
    private fun setTorch(on: Boolean) {
        runCatching {
            val cm = getSystemService(CameraManager::class.java) ?: return
            if (on) {
                val id = cm.cameraIdList.firstOrNull { id ->
                    cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                } ?: return
                cm.setTorchMode(id, true)
                torchId = id
            } else {
                torchId?.let { cm.setTorchMode(it, false) }
                torchId = null
            }
        }
    }

    private fun speak(message: String) {
        runCatching {
            if (ClonedVoice.speak(this, message)) return
            voice = VoiceEngine(this).also { it.init(); it.speak(message) }
        }
    }

    private fun recoveryIntent(message: String, from: String) =
        Intent(this, RecoveryActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("message", message)
            .putExtra("from", from)

    private fun notification(message: String, from: String, recovery: Boolean): Notification {
        ensureChannel(this)
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Finding this phone")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setSilent(true)
        if (recovery) {
            val pi = PendingIntent.getActivity(
                this, 0, recoveryIntent(message, from),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.setContentIntent(pi).setFullScreenIntent(pi, true)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL = "leahcim_find"
        private const val NOTIFICATION_ID = 4712
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_ID = "id"
        private const val EXTRA_FROM = "from"
        private const val EXTRA_RECOVERY = "recovery_screen"

        private val ALARM_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        /**
         * Rings this phone with [message]; [id] is the remote command's id and [fromDevice] the
         * device that asked. [recoveryScreen] also opens RecoveryActivity over the lock screen.
         */
        fun start(ctx: Context, message: String, id: String, fromDevice: String, recoveryScreen: Boolean = false) {
            val intent = Intent(ctx, FindMyPhoneService::class.java)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_FROM, fromDevice)
                .putExtra(EXTRA_RECOVERY, recoveryScreen)
            ctx.startForegroundService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, FindMyPhoneService::class.java))
        }

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) != null) return
            // High importance lets the full-screen intent show; the channel is silent because the
            // service plays its own alarm.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Find my phone", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Shown while Leahcim is ringing this phone."
                    setSound(null, null)
                },
            )
        }
    }
}
