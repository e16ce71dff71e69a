/*
 * Coroutine body that forwards one service status string to the plugin's event sink. When the
 * status is "started", it also makes sure log streaming is running. StatusHandler launches one per
 * status on the main dispatcher, so the sink and client fields are read on the main thread.
 */
package app.vpn;

import io.flutter.plugin.common.EventChannel.EventSink;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

public final class StatusUpdateJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnPlugin plugin;
    public final String status;

    public StatusUpdateJob(VpnPlugin plugin, String status, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.status = status;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StatusUpdateJob(plugin, status, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Creates a copy bound to the continuation and runs the body directly, with no suspension.
        StatusUpdateJob job = (StatusUpdateJob) create(scope, (Continuation) continuation);
        job.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        EventSink eventSink = plugin.eventSink;
        if (eventSink != null) {
            eventSink.success(status);
        }
        // A client is started only while Flutter listens for logs and none is set, because
        // startCommandClient would otherwise tear down a live client and replace it.
        if ("started".equals(status) && plugin.logSink != null && plugin.commandClient == null) {
            VpnPlugin.startCommandClient(plugin);
        }
        return Unit.INSTANCE;
    }
}
