/*
 * Starts a command server and stores it on the service only after start succeeds.
 */
package app.service

import io.nekohasekai.libbox.CommandServer

suspend fun BoxService.startCommandServer() {
    try {
        val server = CommandServer(this, maxLines)
        server.start()
        commandServer = server
    } catch (e: Exception) {
        appendError("Start command server failed: ${e.message}")
        // On failure, the app id message is skipped.
        return
    }
    appendMessage(appId!!)
}
