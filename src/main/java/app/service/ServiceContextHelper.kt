/*
 * Stopping NetworkState is the only release step this helper performs.
 */
package app.service

import android.content.Context

object ServiceContextHelper {
    /** Ends the default-network monitoring that the service's start began. */
    suspend fun release(context: Context) {
        NetworkState.stop()
    }
}
