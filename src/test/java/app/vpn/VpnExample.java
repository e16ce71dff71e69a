/*
 * Walks the plug-in through prepareVPN, start, getStatus, reload, stop and getStatus against a
 * real config file, printing each reply, event and log line. Permission is either granted up front
 * or answered by runUntil. While it waits, runUntil also builds any service the plug-in has
 * started, so the whole flow runs inside the main-looper polling loop.
 */
package app.vpn;

import static app.vpn.EngineHost.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.plugin.NoopEnginePlugin;

import io.flutter.plugin.common.EventChannel.StreamHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: does the Flutter engine's part, and Android's where the plug-in asks for it, and
 * prints what the app would see. Asserts nothing. Run (see the README):
 * mvn -q test -Dtest=VpnExample -Dconfig=FILE [-Dpermission=granted|ok|denied]
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Object> logs = new CopyOnWriteArrayList<>();

    private void print(String method, EngineHost.Reply reply) {
        // A null errorCode means success, so result is printed even when it is null; otherwise the
        // error code and message are printed.
        System.out.println(method + " -> " + (reply.errorCode == null ? reply.result
                : "NOT_IMPLEMENTED".equals(reply.errorCode) ? "not implemented" : "error " + reply.errorCode + ": " + reply.errorMessage));
    }

    /** Idles for at most the time given, starting the service and answering the permission activity as asked. */
    private boolean runUntil(EngineHost host, java.util.function.BooleanSupplier done, long millis) {
        // ok answers the permission activity with RESULT_OK, and any other value answers it with
        // RESULT_CANCELED. granted never reaches the activity, because prepare then asks nothing.
        String permission = System.getProperty("permission", "granted");
        return idleUntil(() -> {
            // Checked on every polling round, so a permission request made during a call is
            // answered before the next check.
            IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
            if (asked != null) {
                int code = "ok".equals(permission) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                host.activityBinding.onActivityResult(asked.requestCode, code, null);
            }
            // Building the next queued service on every round means a start answered during this
            // wait gets its service without a separate step.
            host.startService();
            return done.getAsBoolean();
        }, millis);
    }

    @Test
    public void run() throws Exception {
        if ("granted".equals(System.getProperty("permission", "granted"))) {
            // Only granted clears the prepare result; ok and denied leave permission to be asked
            // through the activity.
            ShadowVpnService.setPrepareResult(null);
        }
        String config = Files.readString(Path.of(System.getProperty("config")));
        EngineHost host = new EngineHost();
        // The no-op plug-in attaches to the same binding and registers no channel.
        new NoopEnginePlugin().onAttachedToEngine(host.binding);
        ((StreamHandler) host.messenger.getMessageHandler("zapp_service/event")).onListen(event -> {
            events.add(event);
            System.out.println("event: " + event);
        });
        ((StreamHandler) host.messenger.getMessageHandler("zapp_service/log")).onListen(
                lines -> {
                    logs.add(lines);
                    System.out.println("log: " + lines);
                });

        print("prepareVPN", host.call("prepareVPN"));
        EngineHost.Reply start = host.call("start", config);
        // Waits up to ten seconds for the start reply. Only a true result moves on to waiting for
        // a status and for logs.
        runUntil(host, () -> start.answered, 10000);
        print("start", start);
        if (Boolean.TRUE.equals(start.result)) {
            runUntil(host, () -> events.contains("started") || events.contains("stopped"), 10000);
            print("getStatus", host.call("getStatus"));
            // Waits for at least one log line to arrive.
            runUntil(host, () -> !logs.isEmpty(), 5000);
        }
        print("reload", host.call("reload", config));
        // Waits until stopped has appeared among the events at any point.
        runUntil(host, () -> events.lastIndexOf("stopped") >= 0, 5000);
        print("stop", host.call("stop"));
        // The condition is always false, so this only pumps the looper for one second to let the
        // close finish.
        runUntil(host, () -> false, 1000);
        print("getStatus", host.call("getStatus"));
        // Cancels the log stream, then detaches the plug-in from the engine.
        host.cancelLogs();
        host.plugin.onDetachedFromEngine(host.binding);
    }
}
