// Stand-in for androidx.core's ContextCompat (not served here), with the one call that the app makes.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Build

object ContextCompat {
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
