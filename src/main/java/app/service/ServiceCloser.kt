/*
 * Shuts down a BoxService in a fixed order: it closes and clears the tun descriptor, stops the
 * command server, and releases the service context, then runs ServiceCloseTask on the main
 * dispatcher.
 */
package app.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServiceCloser(
    private val service: BoxService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (service.tunDescriptor != null) {
            service.tunDescriptor?.close()
            service.tunDescriptor = null
        }
        val commandServer = service.commandServer
        if (commandServer != null) {
            // A closeService failure is written through the still-open command server, so close()
            // has to follow this block.
            runCatching {
                commandServer.closeService()
            }.onFailure {
                // 关闭失败时把错误写回命令服务器
                val message = "service: error when closing: $it"
                service.commandServer?.writeMessage(4, message)
            }
            commandServer.close()
        }
        service.commandServer = null

        ServiceContextHelper.release(service.context.applicationContext)

        // 剩余的清理在主线程执行
        withContext(Dispatchers.Main, ServiceCloseTask(service))
    }
}
