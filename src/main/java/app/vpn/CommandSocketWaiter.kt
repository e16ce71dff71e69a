/*
 * Waits for the command socket file in the app's files directory and then starts the command
 * client, giving up when the log sink is cleared or the scope is cancelled.
 */
package app.vpn

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CommandSocketWaiter(
    private val plugin: VpnPlugin,
) {
    suspend fun run(scope: CoroutineScope) {
        if (plugin.logSink == null || !scope.isActive) return
        val socketFile = File(plugin.context.filesDir, "command.sock")
        if (socketFile.exists()) {
            // An existing socket still gets a one-second pause before the client starts.
            delay(1000)
            VpnPlugin.startCommandClient(plugin)
            return
        }

        // Poll once per second for up to 30 seconds until the socket shows up.
        for (attempt in 1..30) {
            delay(1000)
            if (!scope.isActive || plugin.logSink == null) return
            if (socketFile.exists()) {
                VpnPlugin.startCommandClient(plugin)
                return
            }
        }
    }
}
