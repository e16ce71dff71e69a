/*
 * Shows a starting notification on the main thread, but only if the receiver was already created.
 */
package app.service

import cc.zvpn.zapp.service.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VPNService.startService() {
    withContext(Dispatchers.Main) {
        if (receiver.isInitialized()) {
            receiver.value.showNotification("Starting service")
        }
    }
}
