/*
 * Status listener that the plugin installs on BoxService. Each status string goes to a new
 * StatusUpdateJob launched on the main dispatcher, so the listener returns at once whatever thread
 * calls it, and a null status is rejected by the parameter check.
 */
package app.vpn;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public final class StatusHandler implements Function1 {
    public final VpnPlugin plugin;

    public StatusHandler(VpnPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object obj) {
        String status = (String) obj;
        Intrinsics.checkNotNullParameter(status, "status");
        // Run StatusUpdateJob in a new coroutine
        StatusUpdateJob job = new StatusUpdateJob(plugin, status, null);
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, job);
        return Unit.INSTANCE;
    }
}
