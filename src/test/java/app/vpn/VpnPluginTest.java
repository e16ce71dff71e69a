/*
 * Tests of the plug-in's method and event channels, mostly with no service running. They cover
 * attach and detach, prepareVPN, start with and without permission, reload, stop and getStatus.
 * They also cover status delivery on the main thread and the log stream through the command
 * client. Each test gets a fresh EngineHost listening to events, and detach runs after each test
 * so the channels and static listeners are cleared.
 */
package app.vpn;

import static app.vpn.EngineHost.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.plugin.NoopEnginePlugin;
import app.service.BoxService;
import cc.zvpn.zapp.service.bg.VPNService;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    /**
     * A small valid JSON config, written to the cache file exactly as given.
     */
    static final String CONFIG = "{\"log\":{\"level\":\"info\"}}";
    private EngineHost host;

    @Before
    public void attach() {
        host = new EngineHost();
        host.listen();
    }

    @After
    public void detach() {
        // Detaching after every test clears the channel handlers and the static status listener
        // for the next one.
        host.plugin.onDetachedFromEngine(host.binding);
    }

    private File configFile() {
        // The file that start writes the config to; its path is what the service intent carries.
        return new File(host.app.getCacheDir(), "sing_box_config.json");
    }

    private String lastBroadcast() {
        // The plug-in's latest broadcast; the service's receiver reacts to these actions.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** Answers once the start call is answered, permission granted. */
    private EngineHost.Reply startGranted(String config) {
        // Set before the call because start checks permission when it runs.
        ShadowVpnService.setPrepareResult(null);
        return host.start(config);
    }

    @Test
    public void attachSetsUpTheCoreAndChannelsAndDetachUndoesThem() {
        assertTrue(VpnPlugin.initialized);
        // Attaching initializes the core, which creates stderr.log in the external files
        // directory.
        assertTrue(new File(host.app.getExternalFilesDir(null), "stderr.log").exists());
        assertSame(host.plugin, host.messenger.getMessageHandler("zapp_service"));
        // A StatusHandler as the static status listener is how BoxService status changes reach the
        // event channel.
        assertTrue(BoxService.statusListener instanceof StatusHandler);
        host.listenLogs();
        // Listening to logs creates the command client.
        assertNotNull(host.plugin.commandClient);

        // Detaching removes all three channel handlers, the command client and the status
        // listener.
        host.plugin.onDetachedFromEngine(host.binding);
        for (String channel : List.of("zapp_service", "zapp_service/event", "zapp_service/log")) {
            assertNull(host.messenger.getMessageHandler(channel));
        }
        assertNull(host.plugin.commandClient);
        assertNull(BoxService.statusListener);
    }

    @Test
    public void prepareVpnTellsWhetherPermissionIsNeeded() {
        // prepareVPN answers true before the prepare result is cleared and false after it.
        assertEquals(true, host.call("prepareVPN").result);
        ShadowVpnService.setPrepareResult(null);
        assertEquals(false, host.call("prepareVPN").result);
        host.plugin.onDetachedFromActivity();
        // With no activity there is nothing to ask permission with, so the call fails with
        // NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", host.call("prepareVPN").errorCode);
    }

    @Test
    public void startRefusesBadCallsAndStartsTheServiceWithTheConfigFile() throws Exception {
        // A missing or blank config is refused before anything is written or started.
        assertEquals("INVALID_ARGUMENT", host.call("start").errorCode);
        assertEquals("INVALID_ARGUMENT", host.call("start", " \n").errorCode);

        // With permission granted, start answers true at once, writes the config file and sends
        // the service intent with the file's path under config_path. Only starting is sent, since
        // no service runs.
        assertEquals(true, startGranted(CONFIG).result);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        assertEquals(configFile().getAbsolutePath(), started.getStringExtra("config_path"));
        assertEquals(CONFIG, Files.readString(configFile().toPath()));
        assertEquals(List.of("starting"), host.events);

        host.plugin.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", host.call("start", CONFIG).errorCode);
    }

    @Test
    public void permissionResultStartsOrRefusesThePendingStart() {
        EngineHost.Reply granted = host.call("start", CONFIG);
        // Without a granted prepare result, start stores a pending result and asks for permission
        // with request code 1001, leaving the call unanswered.
        assertTrue(idleUntil(() -> host.plugin.pendingResult != null, 5000));
        assertEquals(1001, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        assertFalse(granted.answered);
        // A result for another request code is not consumed. Code 1001 with RESULT_OK answers
        // true, starts the service and clears the pending result.
        assertFalse(host.activityBinding.onActivityResult(7, Activity.RESULT_OK, null));
        assertTrue(host.activityBinding.onActivityResult(1001, Activity.RESULT_OK, null));
        assertEquals(true, granted.result);
        assertNotNull(shadowOf(host.app).getNextStartedService());
        assertNull(host.plugin.pendingResult);

        EngineHost.Reply denied = host.call("start", CONFIG);
        assertTrue(idleUntil(() -> host.plugin.pendingResult != null, 5000));
        // Cancelling answers VPN_PERMISSION_DENIED, sends a permission_denied event and drops the
        // pending config.
        host.activityBinding.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("VPN_PERMISSION_DENIED", denied.errorCode);
        assertEquals("permission_denied", host.events.get(host.events.size() - 1));
        assertNull(host.plugin.pendingConfig);

        // A configuration change keeps the pending call: the grant after reattaching starts it.
        EngineHost.Reply kept = host.call("start", CONFIG);
        assertTrue(idleUntil(() -> host.plugin.pendingResult != null, 5000));
        // Detaching for a configuration change keeps the pending call, and the new binding
        // delivers the activity result that completes it.
        host.plugin.onDetachedFromActivityForConfigChanges();
        ActivityPluginBinding recreated = new ActivityPluginBinding(host.activity);
        host.plugin.onReattachedToActivityForConfigChanges(recreated);
        assertSame(host.activity, host.plugin.activity);
        assertTrue(recreated.onActivityResult(1001, Activity.RESULT_OK, null));
        assertEquals(true, kept.result);
        assertNotNull(shadowOf(host.app).getNextStartedService());

        // A full detach answers the pending call.
        EngineHost.Reply detached = host.call("start", CONFIG);
        assertTrue(idleUntil(() -> host.plugin.pendingResult != null, 5000));
        // A full detach answers the pending call with NO_ACTIVITY and clears it.
        host.plugin.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", detached.errorCode);
        assertNull(host.plugin.pendingResult);
    }

    @Test
    public void reloadNeedsAConfigFileThenRewritesItAndTellsTheService() throws Exception {
        // Before any start there is no config file, so reload fails with NOT_RUNNING.
        assertEquals("NOT_RUNNING", host.call("reload", CONFIG).errorCode);
        startGranted(CONFIG);

        // Reload with a config rewrites the file and broadcasts the reload action; reload without
        // one leaves the file as it was.
        assertEquals(true, host.call("reload", "{}").result);
        assertEquals("{}", Files.readString(configFile().toPath()));
        assertEquals("cc.zvpn.zapp.service.SERVICE_RELOAD", lastBroadcast());
        assertEquals(true, host.call("reload").result);
        assertEquals("{}", Files.readString(configFile().toPath()));
        // One starting from start plus one from each of the two reloads makes three.
        assertEquals(List.of("starting", "starting", "starting"), host.events);
    }

    @Test
    public void stopTellsTheServiceToClose() {
        // stop answers true even with no service running, broadcasts the close action and sends
        // stopped.
        assertEquals(true, host.call("stop").result);
        assertEquals("cc.zvpn.zapp.service.SERVICE_CLOSE", lastBroadcast());
        assertEquals(List.of("stopped"), host.events);
    }

    @Test
    public void getStatusAnswersTheServiceStatus() {
        BoxService.Companion.updateStatus("starting");
        // getStatus reads the shared companion status, so any update made through updateStatus is
        // seen.
        assertEquals("starting", host.call("getStatus").result);
    }

    @Test
    public void statusChangesReachTheSinkOnTheMainThreadAndStartedStartsTheLogClient() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        ((StreamHandler) host.messenger.getMessageHandler("zapp_service/event")).onListen(event -> {
            host.events.add(event);
            threads.add(Thread.currentThread());
        });
        host.listenLogs();
        // Stopping the client first shows that the one present afterwards was created by the
        // started status.
        host.plugin.stopCommandClient();

        // The status is set from a background thread, yet the sink is called only on the main
        // looper's thread, after idling.
        Thread service = new Thread(() -> BoxService.Companion.updateStatus("started"));
        service.start();
        service.join();
        assertTrue(idleUntil(() -> host.events.contains("started"), 5000));
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
        assertNotNull(host.plugin.commandClient);
        host.cancelLogs();
    }

    @Test
    public void logLinesFlowFromTheServiceAndTheClientReconnects() {
        // Listening before start makes the log client wait for the service's command socket.
        host.listenLogs();
        startGranted(CONFIG);
        VPNService service = host.startService();
        String appId = host.app.getPackageName();
        // The app id arrives as a log line once the client connects, and appended messages follow
        // in order.
        assertTrue(idleUntil(() -> host.logs.contains(appId), 10000));
        service.getBoxService().appendMessage("one");
        service.getBoxService().appendMessage("two");
        // logs holds single lines here, joined to compare the whole stream: the app id, then one,
        // then two.
        assertTrue(idleUntil(() -> String.join("\n", (List) host.logs).equals(appId + "\none\ntwo"), 5000));

        // The server goes away with the service; the client waits for the next one's socket.
        host.call("stop");
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        startGranted(CONFIG);
        host.startService();
        // A second app id at an index above 0 shows the client reconnected to the new service's
        // server.
        assertTrue(idleUntil(() -> host.logs.lastIndexOf(appId) > 0, 10000));

        host.cancelLogs();
        // Cancelling the logs drops both the command client and the log sink.
        assertNull(host.plugin.commandClient);
        assertNull(host.plugin.logSink);
        host.call("stop");
        assertTrue(idleUntil(() -> "stopped".equals(BoxService.status), 5000));
    }

    @Test
    public void noopPluginAttachesAndDetachesDoingNothing() {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPluginBinding binding = new FlutterPluginBinding(host.app, messenger);
        NoopEnginePlugin plugin = new NoopEnginePlugin();
        plugin.onAttachedToEngine(binding);
        // The no-op plug-in registers no method channel on its messenger.
        assertNull(messenger.getMessageHandler("zapp_service"));
        plugin.onDetachedFromEngine(binding);
    }
}
