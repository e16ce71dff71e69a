/*
 * Keeps process-wide network state: the app context, the current default network and the listener
 * that receives default-interface updates. start must run before the platform interface can
 * resolve interfaces, since it stores the context and registers a callback that records each
 * network change and forwards the interface name and index to the listener. stop removes that
 * callback before clearing the listener and context.
 */
package app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

object NetworkState {
    var network: Network? = null
        private set

    var listener: InterfaceUpdateListener? = null
    var context: Context? = null

    suspend fun start(context: Context) {
        NetworkState.context = context
        ConnectivityState.manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        ConnectivityState.waiter.waitFor(CallbackRegistration(this) networkCallback@{ network ->
            this.network = network
            // Changes are still recorded in network while no listener or context is set; they are
            // just not reported.
            val listener = listener ?: return@networkCallback
            val context = this.context ?: return@networkCallback
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (network != null) {
                val linkProperties = manager.getLinkProperties(network)
                if (linkProperties == null) {
                    return@networkCallback
                }
                val interfaceName = linkProperties.interfaceName
                if (interfaceName == null) {
                    return@networkCallback
                }
                // The interface may not be visible yet; retry briefly.
                for (i in 0 until 10) {
                    val interfaceIndex = try {
                        NetworkInterface.getByName(interfaceName).index
                    } catch (e: Exception) {
                        Thread.sleep(100)
                        continue
                    }
                    listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
                    break
                }
            } else {
                // Loss of the network is reported as an empty name with index -1.
                listener.updateDefaultInterface("", -1, false, false)
            }
        })
        // Seeds network with the currently active network after the callback is registered.
        network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork
    }

    suspend fun stop() {
        ConnectivityState.waiter.waitFor(CallbackRemoval(this))
        listener = null
        context = null
    }
}
