/*
 * Reports a missing config path as an error and checks nothing else.
 */
package app.service

suspend fun BoxService.checkConfig() {
    appendError("No config path provided")
}
