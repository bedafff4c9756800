/*
 * Lost mode refuses without the location permission; with it, the service reports the phone's
 * last known position to the server at once, and stopping it turns the flag off.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LostModeTest {
    /**
     * The application context used for prefs, permissions and the location service.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun reportsThePositionOnlyWithPermission() {
        val prefs = LeahcimPrefs(app).apply { baseUrl = Stubs.freshBackend() }
        // Without location permission start returns false, starts no service and leaves the flag
        // off.
        assertFalse(LostModeService.start(app))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.lostModeActive)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A GPS fix at 51.5, -0.12 with 8 m accuracy becomes the last known position the service
        // can read.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; accuracy = 8f; time = 1_000 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        assertTrue(LostModeService.start(app))
        assertTrue(prefs.lostModeActive)
        // Builds the service from the intent start queued and runs onStartCommand.
        val service = Robolectric.buildService(LostModeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        fun reports() = Stubs.call("/_stub/locations").getJSONArray("locations")
        // The report is awaited with eventually rather than read once.
        eventually { reports().length() > 0 }
        val r = reports().getJSONObject(0)
        assertEquals(51.5, r.getDouble("lat"), 1e-9)
        assertEquals(-0.12, r.getDouble("lon"), 1e-9)
        assertEquals("phone", r.getString("device"))

        // Stop clears the flag; destroy ends the running service, and the flag must still be off
        // afterwards.
        LostModeService.stop(app)
        service.destroy()
        assertFalse(prefs.lostModeActive)
    }
}
