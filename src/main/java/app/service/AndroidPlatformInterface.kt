/*
 * Supplies Android defaults for the libbox platform interface: DNS hooks are disabled, system CA
 * certificates are exported as PEM text, and default-interface monitoring is served from the
 * shared NetworkState. Starting the monitor stores the listener there so later network changes
 * reach it, and reports the current default interface once; closing clears it.
 */
package app.service

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.ArrayList
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

interface AndroidPlatformInterface : PlatformInterface {
    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() {}

    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator {
        // Each certificate becomes one PEM block whose Base64 body is a single unwrapped line.
        val certificates = ArrayList<String>()
        val keyStore = KeyStore.getInstance("AndroidCAStore")
        if (keyStore != null) {
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement())
                certificates.add(
                    "-----BEGIN CERTIFICATE-----\n" + Base64.encode(certificate.encoded) + "\n-----END CERTIFICATE-----"
                )
            }
        }
        return CertificateIterator(certificates)
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * Reads interface data from /proc only below Android 10 (API 29).
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Set before any early return so NetworkState's callback can still report later changes
        // even if nothing is reported here.
        NetworkState.listener = listener
        val network = NetworkState.network
        val context = NetworkState.context ?: return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (network == null) {
            // No default network is reported as an empty name with index -1.
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        val linkProperties = manager.getLinkProperties(network)
        if (linkProperties == null) return
        val interfaceName = linkProperties.interfaceName
        if (interfaceName == null) {
            return
        }
        // The interface may not be visible yet; retry briefly.
        for (i in 0 until 10) {
            val interfaceIndex = try {
                NetworkInterface.getByName(interfaceName).index
            } catch (e: Exception) {
                // Up to 10 tries 100 ms apart, about one second in all; if every lookup fails
                // nothing is reported. The sleep blocks the calling thread.
                Thread.sleep(100)
                continue
            }
            listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
            break
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Clears the shared listener whichever listener is passed.
        NetworkState.listener = null
    }
}
