/*
 * Flutter plugin that drives the VPN service. It answers method calls to prepare, start, reload,
 * stop and query the VPN, and it streams status strings on one event channel and core log lines on
 * another. Engine attach sets up the libbox core at most once, guarded by a static lock and flag
 * shared by all instances, then registers the three channels and installs a StatusHandler as
 * BoxService's listener. Activity attach supplies the activity needed for the consent dialog and
 * registers VpnPermissionResultListener. The cached config file written by start marks a running
 * VPN for reload and stop.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.service.BoxService;

import cc.zvpn.zapp.service.bg.VPNService;

import go.Seq;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.JobKt;

/**
 * Manages the VPN plugin.
 *
 * <p>This plugin provides VPN functionality for the application.
 * It handles initialization of the sing-box core, VPN service management,
 * and communication between Flutter and Android.</p>
 */

public final class VpnPlugin implements FlutterPlugin, MethodCallHandler, StreamHandler, ActivityAware {
  /** 用于控制仅初始化一次的锁对象。 */
  public static final Object initLock = new Object();
  /** 防止/辨别单次的初始化。 */
  public static volatile boolean initialized = false;
  /**
   * Application context taken on engine attach; the config file, service starts and broadcasts all
   * go through it.
   */
  public Context context;
  /**
   * Set between activity attach and detach; start and prepareVPN refuse to run while it is null.
   */
  public Activity activity;

  public MethodChannel methodChannel;
  public EventChannel eventChannel;
  public EventChannel logChannel;

  /**
   * Status event sink, null while Flutter is not listening; every send checks it first.
   */
  public EventSink eventSink;
  /**
   * Log stream sink written by LogClientHandler; StatusSendJob and StatusUpdateJob read it on the
   * main dispatcher.
   */
  public EventSink logSink;
  /**
   * Config and method result of a start waiting for VPN consent. StartVpnJob sets both together,
   * and they are cleared together by the listener, by a failed activity launch or by final
   * activity detach.
   */
  public String pendingConfig;
  public MethodChannel.Result pendingResult;
  /**
   * Live log client or null, written only by startCommandClient and stopCommandClient;
   * StatusUpdateJob reads it to avoid starting a second client.
   */
  public CommandClient commandClient;

  /**
   * Background scope on the IO dispatcher for connecting the log client and waiting for its
   * socket. Its own Job keeps this work apart from GlobalScope, which runs the main-thread jobs.
   */
  public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(JobKt.Job(null).plus(Dispatchers.getIO()));


  /** Replaces any running command client with a new one that feeds the log channel. */
  public static final void startCommandClient(VpnPlugin vpnPlugin) {
    // Stopping first keeps at most one client and releases the old Go reference before the field
    // is overwritten.
    vpnPlugin.stopCommandClient();

    CommandClientOptions options = new CommandClientOptions();
    options.addCommand(0);
    options.setStatusInterval(1000000000L);

    CommandClient newClient = new CommandClient(new LogClientHandler(vpnPlugin), options);
    // The field is set before the connect coroutine launches, so stopCommandClient can reach a
    // client whose LogClientConnector run has not finished.
    vpnPlugin.commandClient = newClient;
    // LogClientConnector runs on the IO-dispatched scope, off the main thread that onListen is
    // called on.
    BuildersKt.launch(vpnPlugin.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        (scope, continuation) -> new LogClientConnector(vpnPlugin, newClient).run(scope, continuation));
  }

  /** Stops the command client if it's running. */
  public final void stopCommandClient() {
    // Read into a local so that the null check and the calls see the same client.
    CommandClient client = commandClient;
    if (client != null) {
      try {
        // Disconnect the client.
        client.disconnect();

        // Release the Go-side reference of the client.
        Seq.destroyRef(client.refnum);
      } catch (Throwable e) {
      }
    }
    // Cleared even when disconnect or destroyRef threw, since those errors are swallowed, so the
    // old client is never reused.
    commandClient = null;
  }


  /**
   * Starts the VPN service with the given configuration.
   *
   * @param config  The sing-box configuration as JSON string.
   * @param result  The result callback to use.
   */

  public final void startVpnService(String config, MethodChannel.Result result) {
    try {
      // Save config to file
      File configFile = new File(context.getCacheDir(), "sing_box_config.json");
      // Overwritten on every start; reload and stop later look for this same cache path.
      FilesKt.writeText(configFile, config, Charsets.UTF_8);

      // Start VPN service
      String configPath = configFile.getAbsolutePath();
      Intent intent = new Intent(context, VPNService.class);
      // The service gets only the file path as an Intent extra, not the JSON itself.
      intent.putExtra("config_path", configPath);

      // Start service
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android O on, services started from the background must go through
        // startForegroundService.
        ContextCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
      // Success means the start was requested, not that the VPN is up; the event stream then gets
      // "starting".
      result.success(true);

      if (eventSink != null) {
        eventSink.success("starting");
      }
    } catch (Exception e) {
      // Any failure, such as a failed file write or a rejected service start, becomes START_FAILED
      // with the exception message.
      result.error("START_FAILED", "Failed to start VPN: " + e.getMessage(), null);
    }
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Application context of the engine
    context = binding.getApplicationContext();

    // Protect initialization with lock to ensure it happens only once
    synchronized (initLock) {
      // The flag is set only after setup finishes. When external storage is unavailable, or setup
      // throws, setup is retried on the next engine attach.
      if (!initialized) {

        // The Go bridge gets the Android context before any of the Libbox calls below.
        Seq.setContext(context);
        String localeTag = Locale.getDefault().toLanguageTag();
        // Keeps the language part of the tag: "en-US" gives "en", and a tag without "-" such as
        // "fr" is kept whole.
        String extractedLocale = StringsKt.substringBefore(localeTag, "-", localeTag);
        Libbox.setLocale(extractedLocale);
        File workingDir = context.getFilesDir();
        workingDir.mkdirs();

        // getExternalFilesDir returns null when shared storage is unavailable, and then the whole
        // core setup is skipped.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
          externalDir.mkdirs();
          File cacheDir = context.getCacheDir();
          cacheDir.mkdirs();

          SetupOptions libboxOption = new SetupOptions();
          libboxOption.setBasePath(workingDir.getPath());
          libboxOption.setWorkingPath(externalDir.getPath());
          libboxOption.setTempPath(cacheDir.getPath());
          libboxOption.setFixAndroidStack(false);
          libboxOption.setLogMaxLines(300);

          Libbox.setup(libboxOption);
          // Core stderr is written to stderr.log beside the working path, and this happens only
          // when setup ran.
          Libbox.redirectStderr(new File(externalDir, "stderr.log").getPath());

          initialized = true;

        }

      }
    }

    // Setup method channel
    methodChannel = new MethodChannel(binding.getBinaryMessenger(), "zapp_service");
    methodChannel.setMethodCallHandler(this);

    // Setup event channel
    eventChannel = new EventChannel(binding.getBinaryMessenger(), "zapp_service/event");
    eventChannel.setStreamHandler(this);

    // Setup log channel
    logChannel = new EventChannel(binding.getBinaryMessenger(), "zapp_service/log");
    // A fresh LogClientHandler per engine attach serves the log stream; its onListen starts the
    // command client.
    logChannel.setStreamHandler(new LogClientHandler(this));


    // Set up status listener using the top-level StatusHandler
    BoxService.statusListener = new StatusHandler(this);


  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method;
    // A null name is answered as not implemented, because a switch on a null String throws.
    if (method == null) {
      result.notImplemented();
      return;
    }
    switch (method) {
      case "prepareVPN":
        if (activity == null) {
          result.error("NO_ACTIVITY", "Activity is not available", null);
          return;
        }
        // Reports whether consent is still needed (prepare returned an Intent) without showing the
        // dialog.
        result.success(VpnService.prepare(context) != null);
        break;


      case "start": {
        String config = call.argument("config");

        // Null, empty and whitespace-only configs are rejected; for example, "  " fails the
        // isBlank check.
        if (config == null || StringsKt.isBlank(config)) {
          result.error("INVALID_ARGUMENT", "config is required and cannot be empty", null);
          return;
        }

        // Checked here so that the caller fails at once; StartVpnJob checks again because it runs
        // later.
        if (activity == null) {
          Log.e("ZappServicePlugin", "Activity is null");
          result.error("NO_ACTIVITY", "Activity is not available", null);
          return;
        }

        // Run StartVpnJob in a new coroutine
        StartVpnJob job = new StartVpnJob(this, result, config, null);
        // The job is queued on the main dispatcher, where starting an activity and answering the
        // result belong, so the result is answered after this method returns.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, job);
        return;
      }

      case "reload": {
        // A missing or blank config makes the service reload the file as it stands.
        String config = call.argument("config");

        try {
          File configFile = new File(context.getCacheDir(), "sing_box_config.json");
          // Stop deletes this file, so a reload after stop fails with NOT_RUNNING.
          if (!configFile.exists()) {
            result.error("NOT_RUNNING", "VPN is not running or config file not found", null);
            return;
          }

          if (config != null && !StringsKt.isBlank(config)) {
            FilesKt.writeText(configFile, config, Charsets.UTF_8);
          }

          // setPackage keeps the reload broadcast inside this app.
          context.sendBroadcast(
              new Intent("cc.zvpn.zapp.service.SERVICE_RELOAD").setPackage(context.getPackageName())
          );

          // Success means the broadcast was sent; the event stream then gets "starting", as on a
          // fresh start.
          result.success(true);

          if (eventSink != null) {
            eventSink.success("starting");
          }
        } catch (Exception e) {
          result.error("RELOAD_FAILED", "Failed to reload: " + e.getMessage(), null);
        }
        break;
      }

      case "stop":
        try {
          // Send stop intent to service
          Intent stopIntent = new Intent("cc.zvpn.zapp.service.SERVICE_CLOSE")
              .setPackage(context.getPackageName());
          // The stop is requested by a broadcast within the app, not by stopService.
          context.sendBroadcast(stopIntent);
          // The config file marks a running VPN for reload, so it goes with the stop.
          new File(context.getCacheDir(), "sing_box_config.json").delete();

          result.success(true);

          if (eventSink != null) {
            // "stopped" is emitted as soon as the broadcast is sent, without waiting for the
            // service.
            eventSink.success("stopped");
          }
        } catch (Exception e) {
          result.error("STOP_FAILED", "Failed to stop VPN: " + e.getMessage(), null);
        }
        break;

      case "getStatus":
        // Returns BoxService's current status value as it stands.
        result.success(BoxService.status);
        break;

      default:
        result.notImplemented();
        break;
    }
  }


  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // All three handlers are unregistered so that Flutter no longer reaches this instance; the
    // null checks cover a detach without a completed attach.
    if (methodChannel != null) {
      methodChannel.setMethodCallHandler(null);
    }
    if (eventChannel != null) {
      eventChannel.setStreamHandler(null);
    }
    if (logChannel != null) {
      logChannel.setStreamHandler(null);
    }
    // Stops log streaming and releases the client's Go reference even if Flutter never cancelled
    // the log stream.
    stopCommandClient();
    methodChannel = null;
    eventChannel = null;
    logChannel = null;

    // Clear the status listener
    BoxService.statusListener = null;
  }

  @Override
  public void onListen(EventSink eventSink) {
    // Status sink for the event channel; the permission listener, startVpnService and the method
    // cases all send through it.
    this.eventSink = eventSink;
  }

  @Override
  public void onCancel() {
    this.eventSink = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // A new listener is added on each attach, including reattach after a configuration change, on
    // that binding.
    binding.addActivityResultListener(new VpnPermissionResultListener(this));
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Only the activity goes. The pending config and result stay for the permission result that
    // the recreated activity receives after reattach.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // Reattach does what a first attach does: it takes the new activity and registers a listener
    // on its binding.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
    // No permission result can arrive any more, so the pending call is answered here.
    if (pendingResult != null) {
      pendingResult.error("NO_ACTIVITY", "Activity became unavailable", null);
    }
    // Cleared even when nothing was pending, so a later consent result finds no parked start.
    pendingConfig = null;
    pendingResult = null;
  }

}
