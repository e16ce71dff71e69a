/*
 * Adapts a list of certificate strings to the core's string iterator, walking it once in order.
 */
package app.service

import io.nekohasekai.libbox.StringIterator

class CertificateIterator(certificates: List<String>) : StringIterator {
    private val iterator = certificates.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
