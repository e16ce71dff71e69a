/*
 * Runs one start of the VPN core inside the service and publishes each status change through the
 * shared companion status. startService announces starting, calls the service's startService and
 * starts the command server, then reads the config file and starts the core, handing it to the
 * command server. A missing path, or any exception during start, leads to closeService, whose work
 * runs in a coroutine scope under ServiceCloser. Status and its listener live in the companion, so
 * every instance and the plug-in see one value.
 */
package app.service

import android.os.ParcelFileDescriptor
import android.util.Log
import cc.zvpn.zapp.service.bg.VPNService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import java.io.File
import kotlinx.coroutines.coroutineScope

/**
 * Runs the VPN core inside the VPN service and reports each status change ("starting", "started",
 * "stopped") to the status listener.
 */
class BoxService(val context: VPNService) : CommandServerHandler {
    var configPath: String? = null
    var tunDescriptor: ParcelFileDescriptor? = null
    var commandServer: CommandServer? = null
    val appId: String? get() = context.packageName
    val maxLines = 300

    fun appendMessage(message: String) {
        commandServer?.writeMessage(2, message)
    }

    fun appendError(message: String) {
        Log.e("BoxService", message)
        commandServer?.writeMessage(4, message)
    }

    suspend fun startService() {
        try {
            updateStatus("starting")
            context.startService()
            startCommandServer()
            val path = configPath
            if (path == null) {
                checkConfig()
                closeService()
                return
            }
            NetworkState.start(context)
            val core = Libbox.newService(File(path).readText(), context)
            core.start()
            commandServer?.setService(core)
            updateStatus("started")
        } catch (e: Exception) {
            appendError("Start service failed: ${e.message}")
            closeService()
        }
    }

    suspend fun closeService() = coroutineScope(ServiceCloser(this))

    companion object {
        @JvmField
        @Volatile
        var status = "stopped"

        @JvmField
        var statusListener: ((String) -> Unit)? = null

        fun updateStatus(value: String) {
            // The status is stored before the listener is called, so a listener that reads status
            // sees the new value.
            status = value
            statusListener?.invoke(value)
        }
    }
}
