/*
 * Connects the libbox command client to the Flutter log stream. When Flutter listens on the log
 * channel, this handler stores the sink on the plugin and starts a command client whose callbacks
 * come back here. Each batch of log lines is joined and sent to the sink by a StatusSendJob on the
 * main dispatcher. Cancelling clears the sink and stops the client. The other client callbacks are
 * empty or only log, except disconnect, which launches a CommandSocketWaiter on the plugin's
 * scope.
 */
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

public final class LogClientHandler implements CommandClientHandler, StreamHandler {
    public final VpnPlugin plugin;

    public LogClientHandler(VpnPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void clearLogs() {
    }

    @Override
    public void connected() {
        Log.d("ZappServicePlugin", "Log client connected");
    }

    @Override
    public void disconnected(String message) {
        Log.d("ZappServicePlugin", "Log client disconnected: " + message);
        // The waiter runs on the plugin's IO-dispatched scope, away from the callback's thread,
        // and its run receives that scope and the coroutine's continuation.
        BuildersKt.launch(plugin.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new CommandSocketWaiter(plugin).run(scope, continuation));
    }

    @Override
    public void initializeClashMode(StringIterator modeList, String currentMode) {
    }

    @Override
    public void onCancel() {
        // Clearing logSink first means a StatusSendJob still queued finds null and drops its
        // lines.
        this.plugin.logSink = null;
        this.plugin.stopCommandClient();
    }

    @Override
    public void onListen(EventSink eventSink) {
        this.plugin.logSink = eventSink;
        // startCommandClient stops any existing client first, so a repeated listen leaves one
        // client.
        VpnPlugin.startCommandClient(this.plugin);
    }

    @Override
    public void setDefaultLogLevel(int level) {
    }

    @Override
    public void updateClashMode(String newMode) {
    }

    @Override
    public void writeConnectionEvents(ConnectionEvents events) {
    }

    @Override
    public void writeGroups(OutboundGroupIterator groups) {
    }

    @Override
    public void writeLogs(LogIterator logIterator) {
        if (logIterator == null) {
            return;
        }

        ArrayList<String> messages = new ArrayList<>();
        while (logIterator.hasNext()) {
            String message = logIterator.next().getMessage();
            Intrinsics.checkNotNullExpressionValue(message, "getMessage(...)");
            messages.add(message);
        }

        // Joined with newlines and no prefix, suffix or limit (-1), so lines "a" and "b" become
        // "a\nb". The "..." marker applies only when a limit cuts the list.
        String logs = CollectionsKt.joinToString(messages, "\n", "", "", -1, "...", null);
        // Send the joined lines to the log sink in a new coroutine
        StatusSendJob job = new StatusSendJob(plugin, logs, null);
        // EventSink calls belong on Flutter's platform main thread, so the send is queued on the
        // main dispatcher. The job reads logSink when it runs, not now.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, job);
    }

    @Override
    public void writeStatus(StatusMessage message) {
    }
}
