/*
 * Keeps at most one default-network callback per key on the connectivity manager. A
 * CallbackRegistration or a CallbackRemoval is a Runnable. When it runs through waiter, the mutex
 * runs these changes one at a time. The manager must be set before any of them runs.
 */
package app.service

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The connectivity manager and the default-network callbacks registered on it, by key. */
object ConnectivityState {
    lateinit var manager: ConnectivityManager
    val callbacks = HashMap<Any, ConnectivityManager.NetworkCallback>()
    val waiter = Waiter()

    /** Runs one registration or removal at a time and returns once it is done. */
    class Waiter {
        private val mutex = Mutex()

        suspend fun waitFor(message: Runnable) = mutex.withLock { message.run() }
    }
}

/** A default-network callback under `key`: `listener` gets the network, or null once it is lost. */
class CallbackRegistration(
    private val key: Any,
    private val listener: (Network?) -> Unit,
) : ConnectivityManager.NetworkCallback(), Runnable {
    override fun onAvailable(network: Network) = listener(network)

    override fun onLost(network: Network) = listener(null)

    override fun run() {
        // Registering under a key that is already taken first unregisters the callback it
        // replaces, so the key keeps a single registered callback.
        ConnectivityState.callbacks.put(key, this)?.let { ConnectivityState.manager.unregisterNetworkCallback(it) }
        ConnectivityState.manager.registerDefaultNetworkCallback(this)
    }
}

/** Unregisters the callback under `key`, if any. */
class CallbackRemoval(private val key: Any) : Runnable {
    override fun run() {
        ConnectivityState.callbacks.remove(key)?.let { ConnectivityState.manager.unregisterNetworkCallback(it) }
    }
}
