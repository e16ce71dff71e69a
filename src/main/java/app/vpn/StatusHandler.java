package app.vpn;

import O1.C_2;
import O1.h0;
import O1.w_2;

import T1.o_2;

import app.coroutine.ContextChain;
import app.coroutine.EmptyContext;
import app.coroutine.InterceptorKey;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Installed as BoxService's status listener. Each status string is forwarded through
 * StatusUpdateJob on a new coroutine.
 */
public final class StatusHandler implements Function1 {
    public final VpnPlugin plugin;

    public StatusHandler(VpnPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object status) {
        String str = (String) status;
        Intrinsics.e(str, "status");
        // Run StatusUpdateJob in a new coroutine
        V1.d_2 dispatcher = C_2.a;
        ContextChain baseContext = o_2.a;
        StatusUpdateJob job = new StatusUpdateJob(plugin, str, null);
        EmptyContext emptyContext = EmptyContext.INSTANCE;
        ContextChain newContext = w_2.d(emptyContext, (2 & 1) != 0 ? emptyContext : baseContext, true);
        V1.d_2 defaultDispatcher = C_2.a;
        // defaultDispatcher is added only when the new context has no interceptor of its own.
        ContextChain launchContext = newContext != defaultDispatcher && newContext.get(InterceptorKey.INSTANCE) == null ? newContext.plus(defaultDispatcher) : newContext;
        O1.a_2 coroutine = new h0(launchContext, true, true);
        coroutine.V(1, coroutine, job);
        return Unit.INSTANCE;
    }
}
