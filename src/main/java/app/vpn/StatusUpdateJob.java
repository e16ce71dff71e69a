package app.vpn;

import io.flutter.plugin.common.EventChannel.EventSink;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that forwards one service status to the Flutter event sink.
 */
public final class StatusUpdateJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnPlugin plugin;
    public final String status;

    public StatusUpdateJob(VpnPlugin vpnPlugin, String str, Continuation continuation) {
        super(2, continuation);
        this.plugin = vpnPlugin;
        this.status = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StatusUpdateJob(plugin, status, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StatusUpdateJob job = (StatusUpdateJob) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The sink is read when the job runs, so a listener cancelled after launch is skipped.
        EventSink eventSink = plugin.eventSink;
        if (eventSink != null) {
            eventSink.success(status);
        }
        // The status "started" with a waiting log listener and no client starts the command
        // client, so logs flow without re-listening.
        if (Intrinsics.areEqual(status, "started") && plugin.logSink != null && plugin.commandClient == null) {
            VpnPlugin.startCommandClient(plugin);
        }
        return Unit.INSTANCE;
    }
}
