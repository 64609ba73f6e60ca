/*
 * Embeds the Flutter app and answers Dart calls on method channels: sending the task to the
 * background, relaunching or restarting this activity, and creating a notification channel from
 * string arguments. On creation it turns off StrictMode thread checks and may show a
 * battery-optimization dialog. It then starts ServiceGlobal as a plain or a foreground service
 * depending on SDK level. One second later it asks for the draw-over-apps permission if that is
 * not yet granted. overlayRequestCode links requestOverlayPermission to onActivityResult.
 */
package app.zenroza.easycab.driver

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import app.zenroza.easycab.driver.service.ServiceGlobal

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.util.HashMap

import battery.BatteryOptimizationUtil

class MainActivity: FlutterActivity() {
    private val systemChannelName = "app.zenroza.easycab.driver/system"
    private val system2ChannelName = "app.zenroza.easycab.driver/system2"
    private val pushChannelName = "app.zenroza.easycab.driver/notification/push"

    /**
     * Lets onActivityResult recognise the return from the overlay settings screen; results with
     * any other request code are ignored there.
     */
    private val overlayRequestCode = 15856
    private val logTag = "MainActivity"


    @SuppressLint("UnspecifiedImmutableFlag")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_app_retain").setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result ->
            if (methodCall.method == "sendToBackground") {
                // Passing true lets this work even when this activity is not the task root, so the
                // whole task goes behind other apps while the process keeps running.
                moveTaskToBack(true)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        //open app
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            systemChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result ->
            if (methodCall.method == "restartAppMap") {
                // Schedules a fresh launch of this activity 100 ms from now, then ends the
                // process, so Dart never receives a result for this call. FLAG_CANCEL_CURRENT with
                // request code 404 replaces any pending restart from an earlier call.
                val mStartActivity = Intent(applicationContext, MainActivity::class.java)
                val mPendingIntentId = 404
                val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val mPendingIntent = PendingIntent.getActivity(
                    applicationContext,
                   mPendingIntentId, mStartActivity, flags
                )
                val mgr = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
                // The indexer form calls AlarmManager.set(RTC, time, intent); RTC does not wake a
                // sleeping device, so the launch can be delayed until it wakes.
                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                System.exit(0)
            }

            //change app
            if (methodCall.method == "openAppMap") {
                // FLAG_ACTIVITY_NEW_TASK starts the activity in its own task, and
                // EXCLUDE_FROM_RECENTS keeps that task off the recent-apps list.
                val launchIntent = Intent(context, MainActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                }
                context.startActivity(launchIntent)
                result.success(null)
            } else {
                // restartAppMap never gets here: its process has ended.
                result.notImplemented()
            }
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pushChannelName).setMethodCallHandler {
                methodCall: MethodCall, result: MethodChannel.Result ->

            if(methodCall.method == "createNotificationChannel"){
                // Expects string keys id, name, description and sound; an argument that is not a
                // HashMap fails this cast with a ClassCastException.
                val args = methodCall.arguments as HashMap<String,String>
                val res = createChannel(args)
                if (res) {
                    result.success(res)
                }
                else{
                    // Only reached below Android O, where createChannel returns false without
                    // doing anything.
                    result.error("Error Code","Error Message", null)
                }
            }
            else{
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true once the channel is registered, and false below Android O, where notification
     * channels do not exist. The channel uses maximum importance, is shown on the lock screen, and
     * has a fixed vibration pattern and a sound chosen by the sound argument.
     */
    @SuppressLint("WrongConstant")
    private fun createChannel(args: HashMap<String,String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The id of the channel.
            val id = args["id"]
            // The user-visible name of the channel.
            val name= args["name"]
            // The user-visible description of the channel.
            val description= args["description"]
            val media = args["sound"]
            val mChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_MAX)
            mChannel.description = description
            // Values are alternating off and on durations in milliseconds, starting with off: 0 ms
            // wait, 100 ms buzz, 1000 ms pause, 300 ms buzz, and so on for nine values.
            val vibratePattern = longArrayOf(0, 100, 1000, 300, 200, 100, 500, 200, 100)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            var  audioAttributes =
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            var defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The sound value "notify" selects the raw resource named notify in this package. Any
            // other value, or a missing key, keeps the system default notification sound. The
            // rebuilt attributes are the same as the defaults above.
            if(media == "notify") {
                defaultSoundUri = Uri.parse("android.resource://" + applicationContext.packageName + "/raw/notify")
                audioAttributes =
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
            }
            // Configure the notification channel.
            mChannel.setVibrationPattern(vibratePattern)
            mChannel.setSound(defaultSoundUri,audioAttributes)
            // If a channel with this id already exists, Android keeps its earlier sound, vibration
            // and importance and updates only the name and description, so a different sound needs
            // a new id.
            mNotificationManager.createNotificationChannel(mChannel)
            return true
        }
        return false

    }

    /**
     * Opens the system screen that grants drawing over other apps for this package, and only if
     * the permission is not yet held. The outcome returns to onActivityResult under
     * overlayRequestCode. If no activity can handle the intent, the error is logged instead of
     * crashing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestOverlayPermission() {
        try {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"))
                startActivityForResult(intent, overlayRequestCode)
            }
        } catch (e: android.content.ActivityNotFoundException) {
            Log.e(logTag, e.message.toString())
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.v("App", "OnActivity Result.")
        //check if received result code
        //is equal our requested code for draw permission
        if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                // the result of the check is not acted upon
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // permitAll drops every StrictMode check on this main thread, so disk or network work done
        // here is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)) {
                // Runs on every launch while the app is still under battery optimization. If the
                // util returns null, no dialog is shown. Both callbacks only log.
                val alertDialog: AlertDialog? = BatteryOptimizationUtil.getBatteryOptimizationDialog(context, object : BatteryOptimizationUtil.OnAcceptedListener {
                    override fun onAccepted() {
                        Log.e(logTag, "battery_optimizations_accepted")
                    }
                }, object : BatteryOptimizationUtil.OnCanceledListener {
                    override fun onCanceled() {
                        Log.e(logTag, "battery_optimizations_canceled")
                    }
                })
                if (alertDialog != null) {
                    alertDialog.show()
                }
            }
        }

        val serviceIntent = Intent(applicationContext, ServiceGlobal::class.java)
        // From Android O through R the service is started as a foreground service, and the
        // platform then expects it to call startForeground within a few seconds. Below O, and from
        // S on, a plain startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            applicationContext.startService(serviceIntent)
        } else {
            ContextCompat.startForegroundService(applicationContext, serviceIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v("App", "Build Version Greater than or equal to M: " + Build.VERSION_CODES.M)
            // Handler() takes the main thread's looper here, so the permission request runs on the
            // main thread one second after onCreate.
            Handler().postDelayed({
                    requestOverlayPermission()
            }, 1000)
        } else {
            Log.v("App", "OS Version Less than M")
        }
    }
}
