/*
 * Test harness that plays the Flutter engine and Android around the plug-in. It attaches the
 * plug-in to a messenger and an activity. It calls the method channel with a Reply that records
 * the answer, and feeds the event and log streams into lists. It builds the service from the
 * intent the plug-in started, and pumps the main looper while polling a condition. Tests and the
 * example create one per run.
 */
package app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.service.BoxService;
import cc.zvpn.zapp.service.bg.VPNService;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the Flutter engine's part and Android's part for the plug-in, under Robolectric. */
public final class EngineHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The plug-in registers its channel handlers on this messenger, and getMessageHandler reads
     * them back by channel name.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPluginBinding binding = new FlutterPluginBinding(app, messenger);
    public final VpnPlugin plugin = new VpnPlugin();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
    /**
     * Copy-on-write lists let the test thread iterate while the sinks append from the main looper
     * or other threads.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final List<Object> logs = new CopyOnWriteArrayList<>();

    /** A process starts with the core not set up yet and the service stopped. */
    public EngineHost() {
        // Static state outlives a single test in one process, so it is reset before attaching.
        // Attaching then sets up the core and the channels again.
        VpnPlugin.initialized = false;
        BoxService.status = "stopped";
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(activityBinding);
    }

    /** One call's reply, as the Dart side gets it. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because the answer may be written on a different thread from the one polling
         * answered.
         */
        public volatile boolean answered;
        public volatile Object result;
        public volatile String errorCode;
        public volatile String errorMessage;

        @Override
        public void success(Object value) {
            // answered turns true for every kind of reply, so callers poll it rather than result,
            // which may legitimately be null.
            answered = true;
            result = value;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            // notImplemented is recorded as the NOT_IMPLEMENTED code with no message.
            errorCode = "NOT_IMPLEMENTED";
        }
    }

    public Reply call(String method, Object... arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getMessageHandler("zapp_service");
        // A single argument becomes the config entry of a map; with no argument the call carries
        // null arguments, which start rejects as INVALID_ARGUMENT.
        handler.onMethodCall(new MethodCall(method, arguments.length == 0 ? null : Map.of("config", arguments[0])), reply);
        return reply;
    }

    /** Answers once the start call is answered. */
    public Reply start(String config) {
        Reply reply = call("start", config);
        // A start waiting on the permission activity is never answered here, so it ends in
        // AssertionError after five seconds.
        if (!idleUntil(() -> reply.answered, 5000)) {
            throw new AssertionError("start was not answered");
        }
        return reply;
    }

    public void listen() {
        ((StreamHandler) messenger.getMessageHandler("zapp_service/event")).onListen(events::add);
    }

    public void listenLogs() {
        ((StreamHandler) messenger.getMessageHandler("zapp_service/log")).onListen(logs::add);
    }

    public void cancelLogs() {
        ((StreamHandler) messenger.getMessageHandler("zapp_service/log")).onCancel();
    }

    /** Starts the VPN service from the intent the plug-in started, if it started one. */
    public VPNService startService() {
        // getNextStartedService consumes the intent, so each started service is built only once.
        // null means nothing was started since the last call.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand runs onStartCommand at once, and onStartCommand launches the core start in
        // the background.
        return intent == null ? null : Robolectric.buildService(VPNService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds or the time is up; answers the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first runs posted main-thread work, such as status events and closing, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is read again at the end, so one that came true just at the
                // deadline still counts.
                return condition.getAsBoolean();
            }
            try {
                // The 20 ms sleep lets background threads progress between idles. Interruption
                // becomes an unchecked exception because the method declares no checked ones.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
