package app.vpn;

import android.util.Log;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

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
        BuildersKt.launch(plugin2.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new CommandSocketWaiter(plugin2).run(scope, continuation));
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
            Intrinsics.checkNotNullExpressionValue(message, "getMessage(...)");
            messages.add(message);
        }

        String logStatus = CollectionsKt.joinToString(messages, "\n", "", "", -1, "...", null);
        // Send the joined lines to the log sink in a new coroutine
        StatusSendJob job = new StatusSendJob(plugin, logStatus, null);
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, job);
    }

    @Override
    public void writeStatus(StatusMessage statusMessage) {
    }
}
