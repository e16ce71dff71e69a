/*
 * Wraps service.startService() as a suspend function that ignores its coroutine scope.
 */
package app.service

import kotlinx.coroutines.CoroutineScope

class ServiceStarter(
    private val service: BoxService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.startService()
    }
}
