/*
 * Posts a libbox notification as a suspend function that ignores its scope: on API 26 and later it
 * first registers a channel named after the notification's identifier and typeName, then posts the
 * prebuilt builder.
 */
package app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import io.nekohasekai.libbox.Notification
import kotlinx.coroutines.CoroutineScope

class NotificationPoster(
    private val service: BoxService,
    private val notification: Notification,
    private val builder: NotificationCompat.Builder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 为该通知类型创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = service.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(notification.identifier, notification.typeName, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }

        val manager = service.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Using typeID as the notify id makes a later notification of the same type replace the
        // earlier one.
        manager.notify(notification.typeID, builder.build())
    }
}
