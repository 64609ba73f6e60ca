/*
 * Builds the prompt that sends the driver to the system screen for exempting this package from
 * battery optimization. It reports OK and Cancel to the caller's two listeners.
 */
package battery

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object BatteryOptimizationUtil {
    interface OnAcceptedListener {
        fun onAccepted()
    }

    interface OnCanceledListener {
        fun onCanceled()
    }

    /**
     * Builds the dialog that asks the driver to let the app run without battery restrictions, or returns
     * null when no activity on the device handles the exemption screen.
     */
    fun getBatteryOptimizationDialog(
        context: Context,
        positiveCallback: OnAcceptedListener,
        negativeCallback: OnCanceledListener
    ): AlertDialog? {
        // The package: URI names only this app, for example package:app.zenroza.easycab.driver.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.packageName))
        // With no handling activity, startActivity would throw, so no dialog is built at all.
        if (intent.resolveActivity(context.packageManager) == null) return null
        return AlertDialog.Builder(context)
            .setTitle("Battery optimization")
            .setMessage("To keep reporting your position, allow the app to run without battery restrictions.")
            .setPositiveButton("OK") { _, _ ->
                context.startActivity(intent)
                // onAccepted runs right after the screen is started, so it does not learn whether
                // the exemption was granted.
                positiveCallback.onAccepted()
            }
            .setNegativeButton("Cancel") { _, _ ->
                negativeCallback.onCanceled()
            }
            .create()
    }
}
