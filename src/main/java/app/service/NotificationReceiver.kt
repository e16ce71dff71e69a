/*
 * Manages the VPN service's foreground notification and handles close and reload broadcasts.
 * showNotification creates the channel where the platform needs one, then moves the service to the
 * foreground. unregister removes that notification and detaches the receiver only if the
 * registered flag is set.
 */
package app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import cc.zvpn.zapp.service.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationReceiver(private val service: VPNService) : BroadcastReceiver() {

    /**
     * unregister clears this flag, so a repeated call does not unregister twice.
     */
    var registered = false
    /**
     * One builder is reused, so each update only changes its title and text. NONE mode takes no
     * lock.
     */
    private val lazyBuilder = lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Builder(service, "sing-box")
    }

    fun unregister() {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        if (registered) {
            service.unregisterReceiver(this)
            registered = false
        }
    }

    fun showNotification(content: String) {
        // Channels exist only from API 26. Creating an existing channel id again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(
                    "sing-box",
                    "sing-box Service",
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        val builder = lazyBuilder.value
        builder.setContentTitle("sing-box")
        builder.setContentText(content)
        // Because the id is fixed at 1, each call replaces the same notification.
        service.startForeground(1, builder.build())
    }

    /** Closing and reloading run off the main thread. */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            VPNService.ACTION_CLOSE -> GlobalScope.launch(Dispatchers.IO) { service.boxService.closeService() }
            VPNService.ACTION_RELOAD -> GlobalScope.launch(Dispatchers.IO) { service.boxService.restartService() }
        }
    }

}
