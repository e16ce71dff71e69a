/*
 * Android service that hosts the core. Each start command registers the close and reload receiver
 * once, takes the config path from the intent, and launches the core start on the IO dispatcher,
 * then returns at once. It also builds the core's notifications here and hands the posting to a
 * coroutine on the main thread.
 */
package cc.zvpn.zapp.service.bg

import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.service.AndroidPlatformInterface
import app.service.BoxService
import app.service.NotificationPoster
import app.service.NotificationReceiver
import app.service.ServiceStarter
import io.nekohasekai.libbox.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The VPN service that VpnPlugin starts with the `config_path` extra; the core's platform. */
class VPNService : VpnService(), AndroidPlatformInterface {
    val boxService = BoxService(this)
    val receiver = lazy { NotificationReceiver(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationReceiver = receiver.value
        // The registered flag keeps repeated start commands from registering the same receiver
        // twice.
        if (!notificationReceiver.registered) {
            val filter = IntentFilter(ACTION_CLOSE).apply { addAction(ACTION_RELOAD) }
            ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            notificationReceiver.registered = true
        }
        // A missing intent or extra leaves the path null, which startService treats as a failed
        // start and then closes.
        boxService.configPath = intent?.getStringExtra("config_path")
        GlobalScope.launch(Dispatchers.IO, block = ServiceStarter(boxService))
        return START_NOT_STICKY
    }

    override fun sendNotification(notification: Notification) {
        val builder = NotificationCompat.Builder(this, notification.identifier)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
        GlobalScope.launch(Dispatchers.Main, block = NotificationPoster(boxService, notification, builder))
    }

    companion object {
        const val ACTION_CLOSE = "cc.zvpn.zapp.service.SERVICE_CLOSE"
        const val ACTION_RELOAD = "cc.zvpn.zapp.service.SERVICE_RELOAD"
    }
}
