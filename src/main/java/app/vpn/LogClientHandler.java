package app.vpn;

import O1.C_2;
import O1.h0;
import O1.w_2;

import T1.o_2;

import android.util.Log;

import app.coroutine.ContextChain;
import app.coroutine.EmptyContext;
import app.coroutine.InterceptorKey;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Serves as the log channel's stream handler and receives callbacks from the libbox command
 * client. Only the log, connect and disconnect callbacks act.
 */
public final class LogClientHandler implements CommandClientHandler, StreamHandler {
    public final VpnPlugin plugin;

    public LogClientHandler(VpnPlugin vpnPlugin) {
        this.plugin = vpnPlugin;
    }

    @Override
    public void clearLogs() {
    }

    @Override
    public void connected() {
        Log.d("ZappServicePlugin", "Log client connected");
    }

    @Override
    public void disconnected(String str) {
        Log.d("ZappServicePlugin", "Log client disconnected: " + str);
        VpnPlugin plugin2 = this.plugin;
        // After a disconnect, a CommandSocketWaiter is launched in the plugin scope.
        w_2.j(plugin2.scope, null, new CommandSocketWaiter(plugin2, null), 3);
    }

    @Override
    public void initializeClashMode(StringIterator stringIterator, String str) {
    }

    @Override
    public void onCancel() {
        // The sink is cleared before stopping, so StatusSendJob skips any batch still pending.
        this.plugin.logSink = null;
        this.plugin.stopCommandClient();
    }

    @Override
    public void onListen(EventSink eventSink) {
        this.plugin.logSink = eventSink;
        // Each new listener replaces any running command client.
        VpnPlugin.startCommandClient(this.plugin);
    }

    @Override
    public void setDefaultLogLevel(int i) {
    }

    @Override
    public void updateClashMode(String str) {
    }

    @Override
    public void writeConnectionEvents(ConnectionEvents connectionEvents) {
    }

    @Override
    public void writeGroups(OutboundGroupIterator outboundGroupIterator) {
    }

    @Override
    public void writeLogs(LogIterator logIterator) {
        // A null batch is ignored and sends nothing.
        if (logIterator == null) {
            return;
        }

        // All messages of one batch are joined with the "\n" separator and sent as a single event.
        ArrayList messages = new ArrayList();
        while (logIterator.hasNext()) {
            String message = logIterator.next().getMessage();
            Intrinsics.d(message, "getMessage(...)");
            messages.add(message);
        }

        String logStatus = w1.d_2.w(messages, "\n", null, null, null, 62);
        // Send the joined lines to the log sink in a new coroutine
        V1.d_2 dispatcher = C_2.a;
        ContextChain baseContext = o_2.a;
        StatusSendJob job = new StatusSendJob(plugin, logStatus, null);
        EmptyContext emptyContext = EmptyContext.INSTANCE;
        ContextChain newContext = w_2.d(emptyContext, (2 & 1) != 0 ? emptyContext : baseContext, true);
        V1.d_2 defaultDispatcher = C_2.a;
        ContextChain launchContext = newContext != defaultDispatcher && newContext.get(InterceptorKey.INSTANCE) == null ? newContext.plus(defaultDispatcher) : newContext;
        O1.a_2 coroutine = new h0(launchContext, true, true);
        coroutine.V(1, coroutine, job);
    }

    @Override
    public void writeStatus(StatusMessage statusMessage) {
    }
}
