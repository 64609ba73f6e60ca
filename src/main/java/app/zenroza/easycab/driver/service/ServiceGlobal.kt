/*
 * Runs as a foreground service with an ongoing notification and, if fine location is granted,
 * registers itself as the GPS listener. onLocationChanged then turns each fix into its own
 * explicit broadcast. All setup happens in onStartCommand, so no fix is reported before a start
 * command.
 */
package app.zenroza.easycab.driver.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import app.location.LocationReceiver

/**
 * Keeps the driver's app in the foreground and sends each GPS fix as a broadcast to LocationReceiver,
 * with the extras "latitude" and "longitude".
 */
class ServiceGlobal : Service(), LocationListener {
    private val logTag = "ServiceGlobal"
    private val channelId = "service_global"
    /**
     * startForeground requires a nonzero id.
     */
    private val notificationId = 1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels exist only from Android O, so older versions use the builder without a channel.
        // Creating the same fixed id again on a later start leaves the channel as it is.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Driver service", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, channelId)
        } else {
            Notification.Builder(this)
        }
        // The service goes foreground before the permission check, so it runs in the foreground
        // even without location access.
        startForeground(notificationId, builder
            .setContentTitle("Driver online")
            .setContentText("Sharing your position")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build())

        // Without the permission no listener is registered, so onLocationChanged is never called.
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(logTag, "location permission not granted, no GPS updates")
        } else {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            // Asks for fixes at intervals of at least 1000 ms, with no minimum distance. Fixes
            // arrive on this thread's looper, which is the main one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        }
        // START_STICKY lets the system recreate the service with a null intent, which this method
        // never reads.
        return START_STICKY
    }

    /**
     * Fixes at seconds 1 and 3 give two broadcasts, with latitudes -12.05 and then -12.06.
     */
    override fun onLocationChanged(location: Location) {
        sendBroadcast(Intent(this, LocationReceiver::class.java)
            .putExtra("latitude", location.latitude)
            .putExtra("longitude", location.longitude))
    }
}
