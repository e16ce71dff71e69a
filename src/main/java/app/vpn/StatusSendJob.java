/*
 * Coroutine body that pushes one joined block of log lines to the plugin's log sink.
 * LogClientHandler creates one per batch and launches it on the main dispatcher. The sink is read
 * when the body runs, so a batch that arrives after the log stream was cancelled is dropped.
 */
package app.vpn;

import io.flutter.plugin.common.EventChannel.EventSink;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

public final class StatusSendJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnPlugin plugin;
    public final String logs;

    public StatusSendJob(VpnPlugin plugin, String logs, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.logs = logs;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StatusSendJob(plugin, logs, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        StatusSendJob job = (StatusSendJob) create(scope, (Continuation) continuation);
        // Creates a copy bound to the continuation and runs the body directly; it never suspends.
        job.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        EventSink logSink = plugin.logSink;
        if (logSink != null) {
            logSink.success(logs);
        }
        return Unit.INSTANCE;
    }
}
