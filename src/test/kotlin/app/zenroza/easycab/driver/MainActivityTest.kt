/*
 * Robolectric tests of what MainActivity does that can be seen from outside: the battery prompt,
 * the delayed overlay-permission request, and the calls its platform channels answer. Each test
 * launches the activity through its whole startup lifecycle. It then inspects the shadows for
 * started activities, dialogs, alarms, notification channels and log lines under the MainActivity
 * tag.
 */
package app.zenroza.easycab.driver

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packageUri = Uri.parse("package:app.zenroza.easycab.driver")

    /**
     * Records only a success value. error and notImplemented leave value null, so asserting on
     * value catches them too.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so anything the activity does in
     * those steps has already happened.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(activity: MainActivity, channel: String, method: String, arguments: Any? = null) =
        Reply().also {
            // The messenger calls the handler synchronously, so the returned Reply already holds
            // any success value.
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it)
        }

    /** Registers a Settings activity for the exemption screen, as a phone has. */
    private fun addExemptionScreen() {
        val settings = ComponentName("com.android.settings", "com.android.settings.Exemption")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        // Intent.resolveActivity matches only filters with the DEFAULT category, and the intent's
        // package: data also needs the package scheme.
        shadowOf(app.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
    }

    /**
     * Matches whole messages only; a line that merely contains message does not count.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("MainActivity").any { it.msg == message }

    @Test
    fun batteryPromptOkOpensExemptionScreenAndCancelOnlyLogs() {
        addExemptionScreen()
        val activity = launch()
        // The prompt is shown during launch, so it is already up when setup returns.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted before the test looks for the started activity.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals(packageUri, started.data)
        assertTrue(logged("battery_optimizations_accepted"))

        // A second launch shows a new dialog, and getLatestAlertDialog returns that one.
        val second = launch()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logged("battery_optimizations_canceled"))
        // Cancel only logs and starts nothing.
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun noBatteryPromptWhenExemptOrWithoutExemptionScreen() {
        // Without the exemption screen the util returns null, so no dialog appears.
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        addExemptionScreen()
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // With the screen present but the app already exempt, the prompt is still skipped.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun overlaySettingsOpenOneSecondAfterLaunchOnlyWithoutPermission() {
        val activity = launch()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The overlay request is delayed: nothing has started right after launch, and moving the
        // main looper one second ahead releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(15856, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(packageUri, request.intent.data)

        // From here on overlays count as allowed, so the second launch starts no request.
        ShadowSettings.setCanDrawOverlays(true)
        val permitted = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(permitted).nextStartedActivityForResult)
    }

    @Test
    fun sendToBackgroundMovesTaskToBack() {
        val activity = launch()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // The android_app_retain channel's sendToBackground must move the task to the back.
        call(activity, "android_app_retain", "sendToBackground")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun openAppMapStartsMainActivityInNewTaskOutOfRecents() {
        val activity = launch()
        call(activity, "app.zenroza.easycab.driver/system", "openAppMap")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The flags are compared as a whole, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, started.flags)
    }

    @Test
    fun restartAppMapSchedulesRelaunchThenExits() {
        val activity = launch()
        val previous = System.getSecurityManager()
        // Throwing on exit turns System.exit into a catchable SecurityException that carries the
        // status. The empty checkPermission allows everything else.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val before = System.currentTimeMillis()
        try {
            call(activity, "app.zenroza.easycab.driver/system", "restartAppMap")
            fail("the process did not exit")
        } catch (e: SecurityException) {
            // The process exits with status 0.
            assertEquals("exit 0", e.message)
        } finally {
            // The previous manager is restored even if an assertion fails.
            System.setSecurityManager(previous)
        }
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm must fire about 100 ms after the call. With before = t, the trigger time lies
        // between t+100 and now+100.
        assertTrue(alarm.triggerAtTime in before + 100..System.currentTimeMillis() + 100)
        // The PendingIntent must start an activity, namely MainActivity.
        val relaunch = shadowOf(alarm.operation)
        assertTrue(relaunch.isActivityIntent)
        assertEquals(MainActivity::class.java.name, relaunch.savedIntent.component!!.className)
    }

    @Test
    fun createNotificationChannelUsesBundledOrDefaultSound() {
        val activity = launch()
        val push = "app.zenroza.easycab.driver/notification/push"
        val reply = call(activity, push, "createNotificationChannel",
            hashMapOf("id" to "rides", "name" to "Rides", "description" to "New rides", "sound" to "notify"))
        // A created channel answers true.
        assertEquals(true, reply.value)
        call(activity, push, "createNotificationChannel",
            hashMapOf("id" to "news", "name" to "News", "description" to "Updates", "sound" to "other"))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val rides = manager.getNotificationChannel("rides")
        assertEquals("Rides", rides.name)
        assertEquals("New rides", rides.description)
        assertEquals(NotificationManager.IMPORTANCE_MAX, rides.importance)
        assertTrue(rides.shouldVibrate())
        // Vibration patterns alternate off and on times in milliseconds, starting with 0 ms off.
        assertEquals(listOf(0L, 100, 1000, 300, 200, 100, 500, 200, 100), rides.vibrationPattern.toList())
        // The sound name notify selects the bundled raw resource. Any other name, such as other,
        // falls back to the default notification sound.
        assertEquals(Uri.parse("android.resource://app.zenroza.easycab.driver/raw/notify"), rides.sound)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            manager.getNotificationChannel("news").sound)
    }
}
