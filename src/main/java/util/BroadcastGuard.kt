/*
 * Only whether system_local.db exists counts, so a file with an empty table still passes.
 */
package util

import android.content.Context

object BroadcastGuard {
    /** True while the driver has no session on this device: login writes system_local.db. */
    fun shouldSkip(context: Context): Boolean = !context.getDatabasePath("system_local.db").exists()
}
