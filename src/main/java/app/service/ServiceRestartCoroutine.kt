/*
 * Restarting here only closes the service and starts nothing again.
 */
package app.service

suspend fun BoxService.restartService() {
    closeService()
}
