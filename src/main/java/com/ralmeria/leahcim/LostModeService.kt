/*
 * Lost Mode: a foreground service (type location) that sends the phone's newest last-known fix,
 * its battery and its network to the server once a minute, the first report at once. It does not
 * ask for fresh fixes, so the position is as new as the last app that used location. start
 * refuses without fine location permission and keeps prefs.lostModeActive in step with the
 * service; a report that fails is dropped and the loop carries on until onDestroy cancels it.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class LostModeService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(ONGOING_ID, ongoingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Repeated starts keep the one loop already running.
        if (job == null) job = scope.launch { reportLoop() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun reportLoop() {
        val prefs = LeahcimPrefs(applicationContext)
        val client = LeahcimClient(prefs)
        while (true) {
            runCatching { client.reportLocation(snapshot(prefs)) }
            delay(REPORT_MS)
        }
    }

    /** One report; lat, lon, accuracy and time (the fix's epoch ms) are left out without a fix. */
    private fun snapshot(prefs: LeahcimPrefs): JSONObject {
        val o = JSONObject().put("device", prefs.senderDeviceId.ifBlank { "phone" })
        lastFix()?.let { fix ->
            o.put("lat", fix.latitude).put("lon", fix.longitude)
                .put("accuracy", fix.accuracy.toDouble()).put("time", fix.time)
        }
        val bm = getSystemService(BatteryManager::class.java)
        bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
            ?.let { o.put("battery_pct", it) }
        bm?.let { o.put("charging", it.isCharging) }
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        val network = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return o.put("network", network).put("ts", System.currentTimeMillis())
    }

    /** The newest last-known fix over the GPS, network and fused providers, or null. */
    @SuppressLint("MissingPermission")
    private fun lastFix(): Location? {
        val lm = getSystemService(LocationManager::class.java) ?: return null
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    private fun ongoingNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Lost Mode", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Shown while Lost Mode reports this phone's position." },
            )
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Lost Mode is on")
            .setContentText("Reporting this phone's position about once a minute")
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "leahcim_lost_mode"
        private const val ONGOING_ID = 4713
        private const val REPORT_MS = 60_000L

        /** Starts Lost Mode; false (and nothing started) without fine location permission. */
        fun start(ctx: Context): Boolean {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return false
            LeahcimPrefs(ctx).lostModeActive = true
            ctx.startForegroundService(Intent(ctx, LostModeService::class.java))
            return true
        }

        fun stop(ctx: Context) {
            LeahcimPrefs(ctx).lostModeActive = false
            ctx.stopService(Intent(ctx, LostModeService::class.java))
        }
    }
}
