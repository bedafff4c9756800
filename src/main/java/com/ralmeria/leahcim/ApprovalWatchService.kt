/*
 * Runs a long-lived foreground service that polls a backend every POLL_MS, shows high-priority
 * notifications for newly seen approval requests, and carries out remote commands such as ringing,
 * speaking or reporting location. onStartCommand promotes the service to the foreground and
 * launches a single watch coroutine on an IO scope. Each pass of watch() checks approvals or
 * delegation, collects and runs commands, and sometimes sends a heartbeat. The announced set is
 * shared across passes so that each pending request alerts once, and onTaskRemoved schedules a
 * restart through AlarmManager.
 */
package com.ralmeria.leahcim

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps Leahcim listening while the app is closed:
 *   1. approval requests, when approval watching is enabled on this phone
 *   2. delegated approval requests, when a sender device is paired and the
 *      delegation is active with a registered key
 *   3. remote Find-My-Device commands, plus a periodic heartbeat
 */
class ApprovalWatchService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and the IO dispatcher suits
     * the blocking network calls that watch() makes each pass.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Holds the ids of requests that have already raised an alert. It is touched only from the
     * single watch coroutine, so it needs no locking.
     */
    private val announced = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every start command, so a service started through
        // startForegroundService is promoted each time it is started.
        startForeground(ONGOING_ID, ongoingNotification())
        // The null check stops repeated start commands from launching a second polling loop; the
        // job is ended only when onDestroy cancels the scope.
        if (job == null) job = scope.launch { watch() }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope interrupts the delay in watch() and ends the loop, and any command
        // still running in runCommand stops with it.
        scope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // task removed: schedule a restart of the service in 3 seconds
        val restart = Intent(applicationContext, ApprovalWatchService::class.java)
        // Request code 1 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once.
        val pi = PendingIntent.getService(
            applicationContext, 1, restart,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME is a non-wakeup clock, so the restart fires 3000 ms from now or at the
        // first moment after that when the device is awake.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, pi)
        super.onTaskRemoved(rootIntent)
    }

    private suspend fun watch() {
        val prefs = LeahcimPrefs(applicationContext)
        val client = LeahcimClient(prefs)
        // At POLL_MS = 8000, a heartbeat every 8 ticks goes out about every 64 s, starting on tick
        // 0. An idle delegation check every 4 ticks runs about every 32 s.
        var tick = 0          // each tick is one POLL_MS interval of the loop
        var delegateOn = false
        while (true) {
            // this phone answers approvals itself
            val approvalsPhone = prefs.approvalWatchEnabled
            if (approvalsPhone) {
                // A failed fetch gives null and skips the block, which leaves announced unchanged
                // until the next successful poll.
                runCatching { client.pendingApprovals() }.getOrNull()?.let { pending ->
                    val ids = pending.map { it.id }.toSet()
                    pending.filter { it.id !in announced }.forEach { req -> alert(req) }
                    // Only ids that are still pending stay in the set, so a request that leaves
                    // and later returns alerts again. For example, announced {a,b} with pending
                    // {b,c} alerts c and ends as {b,c}.
                    announced.retainAll(ids)
                    announced.addAll(ids)
                }
            }

            // Delegation mode: approvals are off here but a sender device is set.
            // The status is re-checked every tick while delegation is on,
            // otherwise every 4th tick.
            val delegatePhone = !approvalsPhone && prefs.senderDeviceId.isNotBlank()
            // Both parts of this condition need approval watching to be off, so this branch and
            // the one above never run in the same pass.
            if (delegatePhone && (delegateOn || tick % 4 == 0)) {
                runCatching { client.delegateStatus() }.getOrNull()?.let { st ->
                    delegateOn = st.active && st.keyRegistered
                    if (delegateOn) {
                        runCatching { client.pendingApprovals() }.getOrNull()?.let { delegated ->
                            val ids = delegated.map { it.id }.toSet()
                            delegated.filter { it.id !in announced }.forEach { req -> alert(req) }
                            announced.retainAll(ids)
                            announced.addAll(ids)
                        }
                    }
                }
            }

            // collect + act on remote commands
            val queue = if (approvalsPhone) "phone" else ELLA_QUEUE
            // On failure this yields null and no commands run; a failing command is handled inside
            // runCommand, so the loop carries on.
            val commands = runCatching { client.collectCommands(queue) }
                .getOrNull()
            commands?.forEach { cmd -> runCommand(client, cmd) }

            // best-effort heartbeat every HEARTBEAT_EVERY ticks
            if (tick % HEARTBEAT_EVERY == 0) {
                // The heartbeat runs on the loop's own coroutine, and runCatching keeps any
                // failure in it from ending the loop.
                runCatching { heartbeat(client, prefs) }
            }

            // The tick count keeps rising without a limit and drives both modulo schedules above.
            tick++
            delay(POLL_MS)
        }
    }

    /**
     * Runs one command and always tries to send a report for it, with true or false and a text.
     * Commands run one after another, so the 4000 ms wait in "locate" holds up the polling loop
     * too.
     */
    private suspend fun runCommand(client: LeahcimClient, cmd: RemoteCommand) {
        val ctx = applicationContext
        try {
            when (cmd.action) {
                "find" -> {
                    FindMyPhoneService.start(
                        ctx,
                        cmd.message.ifBlank { "Daniel, I'm over here." },
                        cmd.id,
                        cmd.fromDevice,
                        true,
                    )
                    client.reportCommand(cmd.id, true, "alarm, vibration, torch and recovery screen started")
                }
                "stop" -> {
                    FindMyPhoneService.stop(ctx)
                    client.reportCommand(cmd.id, true, "stopped")
                }
                // "attention" starts the find service with the message and also
                // plays it through the car.
                "attention" -> {
                    val text = cmd.message.ifBlank { "Daniel, Leahcim needs your attention." }
                    FindMyPhoneService.start(
                        ctx,
                        text,
                        cmd.id,
                        cmd.fromDevice,
                        true,
                    )
                    AttentionAlert.playThroughCar(ctx, text)
                    client.reportCommand(cmd.id, true, "attention alert started")
                }
                "speak" -> {
                    // speak the text in the cloned voice if a clip exists,
                    // otherwise fall back to Kokoro
                    val text = cmd.message.ifBlank { "Daniel, Leahcim needs your attention." }
                    ClonedVoice.speakOrFallback(ctx, text)
                    // hasClip is checked after speakOrFallback, so the report says which path was
                    // taken for this text.
                    val how = if (ClonedVoice.hasClip(text)) "spoke it in the cloned voice"
                              else "spoke it (Kokoro fallback -- no pre-rendered clip for this text)"
                    client.reportCommand(cmd.id, true, how)
                }
                "lost_on" -> {
                    // start returns false when tracking could not begin, and that false is passed
                    // on as the result in the report.
                    val started = LostModeService.start(ctx)
                    client.reportCommand(
                        cmd.id, started,
                        if (started) "lost mode on, reporting location"
                        else NO_LOCATION_PERMISSION,
                    )
                }
                "lost_off" -> {
                    LostModeService.stop(ctx)
                    client.reportCommand(cmd.id, true, "lost mode off")
                }
                "locate" -> {
                    // One-shot locate: start the tracker, wait for a fix, then stop
                    // it again unless lost mode was already running.
                    val wasActive = LeahcimPrefs(ctx).lostModeActive
                    if (LostModeService.start(ctx)) {
                        // The stop also runs when the service is destroyed during the wait.
                        try { delay(4000L) } finally { if (!wasActive) LostModeService.stop(ctx) }
                        client.reportCommand(cmd.id, true, "location reported")
                    } else {
                        client.reportCommand(cmd.id, false, NO_LOCATION_PERMISSION)
                    }
                }
                else -> client.reportCommand(cmd.id, false, "unknown action: ${cmd.action}")
            }
        } catch (e: Exception) {
            // The report on failure is wrapped as well, so an error while reporting cannot end the
            // polling loop.
            runCatching { client.reportCommand(cmd.id, false, "failed: ${e.message}") }
        }
    }

    private suspend fun heartbeat(client: LeahcimClient, prefs: LeahcimPrefs) {
        val ctx = applicationContext
        // If the package lookup fails or versionName is null, the version is sent as an empty
        // string.
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        }.getOrDefault("")
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        val charging = bm?.isCharging
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports is
        // labelled "wifi".
        val net = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        // If no sender device id is stored, a fixed id stands in for it.
        val deviceId = prefs.senderDeviceId.ifBlank { "jordan-phone" }
        client.sendHeartbeat(deviceId, version, level, charging, net)
    }

    private fun alert(req: ApprovalRequest) {
        // The channel must exist before the first alert is posted; the ensure call returns at once
        // after the first time.
        ensureAlertChannel(applicationContext)
        ApprovalNotification.show(applicationContext, req.id, req.summary, ALERT_CHANNEL)
    }

    private fun ongoingNotification(): Notification {
        ensureOngoingChannel(applicationContext)
        // The text is chosen each time the notification is built, from the current approval-watch
        // setting.
        val text = when {
            LeahcimPrefs(applicationContext).approvalWatchEnabled -> "Watching for approvals"
            else -> "Listening for Find My Device"
        }
        return NotificationCompat.Builder(applicationContext, ONGOING_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Leahcim")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun nm() = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ONGOING_CHANNEL = "leahcim_watch"
        const val ONGOING_ID = 4711
        const val POLL_MS = 8_000L
        const val HEARTBEAT_EVERY = 8
        const val ELLA_QUEUE = "ella-phone"

        const val NO_LOCATION_PERMISSION =
            "location permission not granted on the phone -- open Leahcim, " +
            "Settings > Permissions, and allow Location (Allow all the time)"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ApprovalWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ApprovalWatchService::class.java))
        }

        fun ensureOngoingChannel(context: Context) {
            val nmgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Android cannot change a channel's importance or sound once the channel exists, so
            // returning early keeps whatever settings were first created.
            if (nmgr.getNotificationChannel(ONGOING_CHANNEL) != null) return
            nmgr.createNotificationChannel(
                NotificationChannel(
                    ONGOING_CHANNEL, "Approval watcher", NotificationManager.IMPORTANCE_MIN,
                ).apply { description = "Keeps Leahcim listening for approval requests." },
            )
        }

        const val ALERT_CHANNEL = "leahcim_approvals_v4"

        fun ensureAlertChannel(context: Context) {
            val nmgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nmgr.getNotificationChannel(ALERT_CHANNEL) != null) return
            // The alert sound is a raw resource in the app's own package, addressed through an
            // android.resource URI.
            val chime = Uri.parse("android.resource://${context.packageName}/${R.raw.approval_alert}")
            nmgr.createNotificationChannel(
                NotificationChannel(
                    ALERT_CHANNEL, "Approvals", NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Leahcim is blocked waiting for you to approve or deny something."
                    enableVibration(true)
                    // The pattern waits 0 ms, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms
                    // again.
                    vibrationPattern = longArrayOf(0L, 400L, 200L, 400L)
                    setSound(
                        chime,
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build(),
                    )
                },
            )
        }

        const val EXTRA_ID = "approval_id"
    }
}
