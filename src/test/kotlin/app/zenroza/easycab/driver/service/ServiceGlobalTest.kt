/*
 * Robolectric tests of ServiceGlobal, started the way the app starts it. The helper launches
 * MainActivity, takes the service intent it requested, and runs that intent through create and
 * startCommand. Fixes are injected through the shadow LocationManager, with the main looper idled
 * after each one so the listener runs. The tests then read the broadcasts the application
 * recorded.
 */
package app.zenroza.easycab.driver.service

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.location.LocationReceiver
import app.zenroza.easycab.driver.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServiceGlobalTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Launches the app and starts the service that it asked for, as Android would. */
    private fun startService(): ServiceGlobal {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        // Fails early when MainActivity started no service or a different one.
        assertEquals(ServiceGlobal::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ServiceGlobal::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun fix(latitude: Double, longitude: Double, second: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = second * 1000
        // A later second gives a later fix on both clocks.
        elapsedRealtimeNanos = second * 1_000_000_000
    }

    @Test
    fun foregroundServiceBroadcastsEachGpsFixToLocationReceiver() {
        // The permission is granted before startCommand, because onStartCommand checks it only
        // then.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(fix(-12.05, -77.04, 1))
        // Idling delivers this fix to onLocationChanged before the next one is simulated.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(locationManager).simulateLocation(fix(-12.06, -77.03, 3))
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(app).broadcastIntents
        // Two fixes give two broadcasts, in order. A missing extra would read as the default 0.0.
        assertEquals(listOf(-12.05, -12.06), sent.map { it.getDoubleExtra("latitude", 0.0) })
        assertEquals(listOf(-77.04, -77.03), sent.map { it.getDoubleExtra("longitude", 0.0) })
        // The broadcasts are explicit and addressed to LocationReceiver.
        assertEquals(LocationReceiver::class.java.name, sent[0].component!!.className)
    }

    @Test
    fun withoutLocationPermissionServiceStillGoesForegroundAndLogs() {
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Any log line under this tag counts; its text is not checked.
        assertTrue(ShadowLog.getLogsForTag("ServiceGlobal").isNotEmpty())
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(fix(-12.05, -77.04, 1))
        shadowOf(Looper.getMainLooper()).idle()
        // With no listener registered, the fix is dropped and nothing is broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }
}
