/*
 * Handles a location broadcast by reading a stored position, the driver profile and an auth token
 * from three local SQLite files, then pushing the broadcast latitude and longitude to the server.
 * Each reader opens its own file read-only and maps only the first row. Each turns a missing file,
 * an empty table or any read failure into null, so onReceive goes on with partial data. onReceive
 * builds one JSON payload and emits it over the socket. It then sends the same payload by HTTP
 * PUT, but only when a token row was found.
 */
package app.location

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.StrictMode
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import util.AppConfig
import util.BroadcastGuard
import model.Coords
import model.SystemLocal
import model.UserDriver
import socket.SocketManager
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class LocationReceiver : BroadcastReceiver() {
    private val logTag: String = "RLocation"

    /**
     * Read once per receiver instance; postLocation joins the two with "/" in front of the
     * endpoint path.
     */
    private val baseUrl = AppConfig().baseUrl
    private val apiPath = AppConfig().apiPath

    @SuppressLint("Range")
    private fun readCoords(context: Context): Coords? {
        return try {
            val dbFile = context.getDatabasePath("coords.db")
            if (!dbFile.exists()) return null

            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val cursor = db.rawQuery("SELECT * FROM coords LIMIT 1", null)
            db.use { cursor.use {
                if (it.moveToFirst()) {
                    // Values are read as text and parsed, so "-34.6" becomes -34.6, while "abc"
                    // throws NumberFormatException and the whole row is lost.
                    val id = it.getString(it.getColumnIndex("id")).toLong()
                    val lat = it.getString(it.getColumnIndex("lat")).toDouble()
                    val lng = it.getString(it.getColumnIndex("lng")).toDouble()
                    val latDelta = it.getString(it.getColumnIndex("latDelta")).toDouble()
                    val lngDelta = it.getString(it.getColumnIndex("lngDelta")).toDouble()
                    Log.i("sqlite", "lat: $lat")
                // This returns from the read method itself; use closes the cursor and the database.
                return Coords(id, lat, lng, latDelta, lngDelta)
                }
            } }
            // Reached only when moveToFirst is false, that is, when the table has no rows.
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @SuppressLint("Range")
    private fun readSystemLocal(context: Context): SystemLocal? {
        return try {
            val dbFile = context.getDatabasePath("system_local.db")
            if (!dbFile.exists()) return null

            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val cursor = db.rawQuery("SELECT * FROM SystemLocal LIMIT 1", null)
            db.use { cursor.use {
                if (it.moveToFirst()) {
                    val id = it.getString(it.getColumnIndex("id")).toLong()
                    val token = it.getString(it.getColumnIndex("token")).toString()
                    return SystemLocal(id, token)
                }
            } }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @SuppressLint("Range")
    private fun readUserDriver(context: Context): UserDriver? {
        return try {
            val dbFile = context.getDatabasePath("user_driver.db")
            if (!dbFile.exists()) return null

            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val cursor = db.rawQuery("SELECT * FROM UserDriver LIMIT 1", null)
            db.use { cursor.use {
                if (it.moveToFirst()) {
                    val id = it.getString(it.getColumnIndex("id")).toLong()
                    val name = it.getString(it.getColumnIndex("name")).toString()
                    val email = it.getString(it.getColumnIndex("email")).toString()
                    val mobile = it.getString(it.getColumnIndex("mobile")).toString()
                    // phone must fit an Int: "12345678901" is above 2147483647, so it throws and
                    // the driver becomes null.
                    val phone = it.getString(it.getColumnIndex("phone")).toInt()
                    val urlImage = it.getString(it.getColumnIndex("url_image")).toString()

                    return UserDriver(id, name, email, mobile, phone,urlImage)
                }
            } }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Wraps the payload as {"model": location} and sends it by PUT, with the token as the raw
     * authorization header value. Only a 200 response body is logged, line by line; for other
     * codes only the number is logged. All failures are logged and swallowed.
     */
    private fun postLocation(location: JSONObject, systemLocal: SystemLocal) {
        try {
            val postData = JSONObject()

            Log.i(logTag, "preparando actualización de ubicación")
            postData.put("model", location)

            // allow the network call on the calling thread
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            // The policy applies to the current thread and stays in effect after this method
            // returns.
            StrictMode.setThreadPolicy(policy)

            val httpsURL: URL = URL(baseUrl + "/" + apiPath + "/user/driver?type=updateLatLng")
            val myConnection: HttpURLConnection = httpsURL.openConnection() as HttpURLConnection
            myConnection.setRequestProperty(
                "Content-Type",
                "application/json; charset=UTF-8"
            )
            myConnection.setRequestProperty(
                "authorization",
                systemLocal.token
            )

            myConnection.doOutput = true
            myConnection.doInput = true
            myConnection.requestMethod = "PUT"
            // Getting the output stream opens the connection, so the body is written before
            // responseCode waits for the reply.
            val os: OutputStream = myConnection.outputStream
            os.write(postData.toString().toByteArray(Charsets.UTF_8))
            os.flush()

            if (myConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val responseBody: InputStream = myConnection.inputStream
                val responseBodyReader: InputStreamReader =
                    InputStreamReader(responseBody)
                val bufferedReader = BufferedReader(responseBodyReader)
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    Log.i(logTag, line)
                }
            } else {
                Log.e(logTag, myConnection.responseCode.toString())
            }
            myConnection.disconnect()
        } catch (e: Exception) {
            Log.e(logTag, "Exception ${e.message}")
        }
    }


    override fun onReceive(context: Context, intent: Intent) {

        if (BroadcastGuard.shouldSkip(context)) return

        Log.i(logTag, "Broadcast Listened Launched")

        // A missing key gives null. JSONObject.put with a null value removes the key, so the
        // payload then carries no lat or lng.
        val latitude : Double? = intent.extras!!["latitude"] as Double?
        val longitude : Double? = intent.extras!!["longitude"] as Double?
        val coords = readCoords(context)
        Log.i(logTag, "coordsDB post lat: ${coords?.lat}")
        val userDriver = readUserDriver(context)
        Log.i(logTag, "name: ${userDriver?.name}")
        val systemLocal = readSystemLocal(context)
        // Only whether a token exists is logged, never the token itself.
        Log.i(logTag, "token: ${if (systemLocal?.token != null) "<hidden>" else null}")
        val jsonObject = JSONObject()

        try {
            jsonObject.put("lat", latitude)
            jsonObject.put("lng", longitude)
            // With no driver row this is null and the key is dropped, which leaves lat, lng and
            // user_status_id.
            jsonObject.put("id", userDriver?.id)
            jsonObject.put("user_status_id", 1)
            // The order is connect, authenticate, emit, then disconnect, so each broadcast opens
            // and closes its own socket session.
            SocketManager.connect()
            SocketManager.authenticate()
            val eventName = AppConfig().socketUrl + "::user::driver::latLng"
            SocketManager.socket().emit(eventName, jsonObject)
            SocketManager.disconnect()

            // Without a token (an empty SystemLocal table) only the socket event goes out.
            if (systemLocal != null) postLocation(jsonObject, systemLocal)
        } catch (e: JSONException) {
            // Only JSONException is caught here; other exceptions from the socket calls leave
            // onReceive.
            Log.e(logTag, e.message.toString())
        }
    }
}
