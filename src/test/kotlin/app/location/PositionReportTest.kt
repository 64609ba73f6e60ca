/*
 * End-to-end tests of position reporting. Each test starts a node backend process and a separate
 * socket.io client acting as rider, and writes the login databases. It then starts ServiceGlobal
 * through MainActivity and simulates GPS fixes. Reader threads queue the backend's stdout lines
 * and the rider's events, and the tests poll these queues with timeouts, so a missing message
 * fails the test instead of hanging it. Setup finishes only after the backend prints its listening
 * line and the rider is connected.
 */
package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.zenroza.easycab.driver.MainActivity
import app.zenroza.easycab.driver.service.ServiceGlobal
import io.socket.client.IO
import io.socket.client.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.AppConfig
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The position report against the backend stand-in in stubs/backend, which each test starts and stops. */
@RunWith(RobolectricTestRunner::class)
class PositionReportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The event name is the socket URL with a suffix, so it follows AppConfig.socketUrl.
     */
    private val eventName = AppConfig().socketUrl + "::user::driver::latLng"
    /**
     * Both queues are filled on other threads, the stdout reader and the socket callbacks, and
     * read on the test thread.
     */
    private val backendLines = LinkedBlockingQueue<String>()
    private val riderEvents = LinkedBlockingQueue<String>()
    private lateinit var backend: Process
    private lateinit var rider: Socket

    @Before
    fun startBackendAndRider() {
        // Stderr is merged into stdout, so backend errors reach the queue as ordinary lines.
        backend = ProcessBuilder("node", "stubs/backend/server.js").redirectErrorStream(true).start()
        Thread { backend.inputStream.bufferedReader().forEachLine { backendLines.add(it) } }.start()
        // The first line must start with "listening" within 10 seconds. A null poll makes !!
        // throw.
        assertTrue(backendLines.poll(10, TimeUnit.SECONDS)!!.startsWith("listening"))
        val connected = LinkedBlockingQueue<Boolean>()
        // forceNew gives the rider a connection of its own, apart from any the app opens to the
        // same URL.
        rider = IO.socket(AppConfig().socketUrl, IO.Options().apply { forceNew = true })
        // Each payload is stored via toString(), so the assertions compare exact JSON text.
        rider.on(eventName) { riderEvents.add(it[0].toString()) }
        rider.once(Socket.EVENT_CONNECT) { connected.add(true) }
        rider.connect()
        // A connect that does not arrive within 10 seconds makes !! throw, and setup fails.
        connected.poll(10, TimeUnit.SECONDS)!!
    }

    @After
    fun stopBackendAndRider() {
        rider.disconnect()
        backend.destroy()
        // Waiting for the exit means the next test's backend never starts while this one still
        // runs.
        backend.waitFor()
    }

    /** Writes one of the files that the app's Flutter side writes at login. */
    private fun database(name: String, create: String, insert: String, vararg values: Any) {
        // use closes the database even when a statement throws.
        app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).use {
            it.execSQL(create)
            // values bind to the ? placeholders in order. With none, as for the DELETE, the
            // statement runs as written.
            it.execSQL(insert, values)
        }
    }

    /** Launches the app, starts its service as Android would, and returns the device's LocationManager. */
    private fun startDriving(): LocationManager {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Uses the service intent that MainActivity started. startCommand(0, 1) runs
        // onStartCommand, which registers the GPS listener.
        Robolectric.buildService(ServiceGlobal::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun assertBackendLogged(line: String) {
        // Skips other backend lines until the expected one appears. The test fails once no line
        // arrives for 5 seconds.
        do {
            val next = backendLines.poll(5, TimeUnit.SECONDS)
            assertNotNull("the backend did not log: $line", next)
        } while (next != line)
    }

    private fun drive(locationManager: LocationManager, latitude: Double, longitude: Double, second: Long) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // Later seconds give later fixes: second 1 is time 1000 ms and 1_000_000_000 ns of
            // elapsed realtime.
            time = second * 1000
            elapsedRealtimeNanos = second * 1_000_000_000
        })
        // Runs the queued main-looper work, so the listener, the broadcast and the receiver handle
        // the fix before the test polls.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachFixIsReportedOnSocketAndByPut() {
        database("user_driver.db",
            "CREATE TABLE UserDriver (id INTEGER, name TEXT, email TEXT, mobile TEXT, phone INTEGER, url_image TEXT)",
            "INSERT INTO UserDriver VALUES (?, ?, ?, ?, ?, ?)",
            7, "Ana", "ana@example.com", "+51999", 999111, "http://127.0.0.1/ana.png")
        database("system_local.db", "CREATE TABLE SystemLocal (id INTEGER, token TEXT)",
            "INSERT INTO SystemLocal VALUES (?, ?)", 1, "token-7")
        database("coords.db", "CREATE TABLE coords (id INTEGER, lat REAL, lng REAL, latDelta REAL, lngDelta REAL)",
            "INSERT INTO coords VALUES (?, ?, ?, ?, ?)", 1, -12.0, -77.0, 0.01, 0.01)
        val locationManager = startDriving()

        drive(locationManager, -12.05, -77.04, 1)
        // The id 7 comes from user_driver.db and lat/lng from the fix, with user_status_id 1. The
        // token token-7 from system_local.db goes with the PUT.
        val first = """{"lat":-12.05,"lng":-77.04,"id":7,"user_status_id":1}"""
        assertEquals(first, riderEvents.poll(5, TimeUnit.SECONDS))
        assertBackendLogged("PUT updateLatLng token-7 $first")
        // The same payload is also logged under the RLocation tag.
        assertTrue(ShadowLog.getLogsForTag("RLocation").any { it.msg == first })

        // Without coords.db the report still goes out, at the new position.
        app.deleteDatabase("coords.db")
        // At second 3 this fix is later than the first on both clocks.
        drive(locationManager, -12.06, -77.03, 3)
        val second = """{"lat":-12.06,"lng":-77.03,"id":7,"user_status_id":1}"""
        assertEquals(second, riderEvents.poll(5, TimeUnit.SECONDS))
        assertBackendLogged("PUT updateLatLng token-7 $second")
    }

    @Test
    fun withEmptySessionOnlyTheSocketReportGoesOut() {
        // The file exists but has no row. The test expects a socket report without an id, and no
        // PUT.
        database("system_local.db", "CREATE TABLE SystemLocal (id INTEGER, token TEXT)", "DELETE FROM SystemLocal")
        drive(startDriving(), -12.05, -77.04, 1)
        assertEquals("""{"lat":-12.05,"lng":-77.04,"user_status_id":1}""", riderEvents.poll(5, TimeUnit.SECONDS))
        // Drains the backend output until one second passes with no line, and fails if any line is
        // a PUT.
        assertTrue(generateSequence { backendLines.poll(1, TimeUnit.SECONDS) }.none { it.startsWith("PUT") })
    }

    @Test
    fun withoutSessionBroadcastIsSkipped() {
        // No database is written, so system_local.db is missing. Nothing may reach the socket, the
        // backend or the RLocation log.
        val locationManager = startDriving()
        drive(locationManager, -12.05, -77.04, 1)
        assertNull(riderEvents.poll(1, TimeUnit.SECONDS))
        assertTrue(backendLines.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("RLocation").isEmpty())
    }
}
