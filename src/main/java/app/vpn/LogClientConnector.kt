/*
 * Connects a log command client once its socket file exists, retrying for up to 30 attempts; if it
 * does not return connected, it disconnects the client, releases its Go reference and clears the
 * plugin's client.
 */
package app.vpn

import android.util.Log
import go.Seq
import io.nekohasekai.libbox.CommandClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class LogClientConnector(
    private val plugin: VpnPlugin,
    private val client: CommandClient,
) {
    suspend fun run(scope: CoroutineScope) {
        val socketFile = File(plugin.context.filesDir, "command.sock")
        var attempt = 1
        // Missing-socket waits and failed connects share the 30 attempts; the socket gets
        // one-second waits only through attempt 15, so 10 missing seconds leave 20 connect tries.
        while (attempt <= 30) {
            if (socketFile.exists()) {
                delay(200)
                try {
                    client.connect()
                    if (scope.isActive) return
                } catch (e: Exception) {
                    if (attempt < 30) {
                        // Failures are logged only at attempts 5, 10, 15, 20 and 25.
                        if (attempt % 5 == 0) {
                            Log.d("ZappServicePlugin", "Failed to connect log client, retrying... ($attempt/30)")
                        }
                    } else {
                        Log.w("ZappServicePlugin", "Failed to connect log client after retries", e)
                    }
                    delay(300)
                }
            } else if (attempt <= 15) {
                delay(1000)
            } else {
                // The socket never appeared within the waiting window.
                break
            }
            attempt++
        }
        if (socketFile.exists()) {
            Log.w("ZappServicePlugin", "Failed to connect log client after retries")
        }
        // Cleanup errors are swallowed so the plugin's client reference is cleared regardless.
        runCatching {
            client.disconnect()
            Seq.destroyRef(client.refnum)
        }
        plugin.commandClient = null
    }
}
