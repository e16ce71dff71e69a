/*
 * Last closing step. It publishes stopped, then unregisters the notification receiver only if the
 * lazy was ever created, so closing never creates it. Finally it stops the service.
 */
package app.service

import kotlinx.coroutines.CoroutineScope

/** The end of closing, on the main thread: status, notification and receiver, the service. */
class ServiceCloseTask(
    private val service: BoxService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BoxService.updateStatus("stopped")
        val receiver = service.context.receiver
        if (receiver.isInitialized()) {
            receiver.value.unregister()
        }
        service.context.stopSelf()
    }
}
