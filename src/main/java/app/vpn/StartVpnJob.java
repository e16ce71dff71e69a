/*
 * Coroutine body behind the "start" method call. It asks Android whether the user's VPN consent is
 * still needed, and then either starts the VPN service at once or launches the consent activity.
 * In the second case it parks the config and the method result on the plugin as pendingConfig and
 * pendingResult. VpnPermissionResultListener answers the parked result, or a later start or the
 * activity's final detach does. Errors are reported on the method result with an error code.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

public final class StartVpnJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String config;
    public final VpnPlugin plugin;
    public final MethodChannel.Result result;

    public StartVpnJob(VpnPlugin plugin, MethodChannel.Result result, String config, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.result = result;
        this.config = config;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StartVpnJob(plugin, result, config, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh copy bound to the given continuation and runs its body directly. The body
        // has no suspension points, so Unit is always returned.
        StartVpnJob job = (StartVpnJob) create(scope, (Continuation) continuation);
        job.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure instead of a value.
        ResultKt.throwOnFailure(obj);
        try {
            Context context = plugin.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }

            // prepare returns null when the app already holds VPN consent; otherwise it returns
            // the Intent for the system consent dialog.
            Intent intentPrepare = VpnService.prepare(context);
            Log.d("ZappServicePlugin", "VpnService.prepare() returned: " + (intentPrepare != null));

            if (intentPrepare != null) {
                Log.d("ZappServicePlugin", "VPN permission needed");
                Log.d("ZappServicePlugin", "Intent details: action=" + intentPrepare.getAction() + ", component=" + intentPrepare.getComponent() + ", package=" + intentPrepare.getPackage());

                try {
                    Activity activity = plugin.activity;
                    if (activity == null) {
                        Log.e("ZappServicePlugin", "Activity became null");
                        // onMethodCall checked the activity earlier, but this job runs later on
                        // the main dispatcher, and the activity can go in between.
                        result.error("NO_ACTIVITY", "Activity became unavailable", null);
                        return Unit.INSTANCE;
                    }

                    // The pending values must be stored before launching the activity, because the
                    // result listener reads them.
                    // A start still waiting for permission is answered first, as this one takes its place.
                    if (plugin.pendingResult != null) {
                        plugin.pendingResult.error("START_FAILED", "Failed to start VPN: replaced by a later start", null);
                    }
                    plugin.pendingConfig = config;
                    plugin.pendingResult = result;

                    Log.d("ZappServicePlugin", "Starting VPN permission activity with requestCode=1001");
                    // Request code 1001 must match the one VpnPermissionResultListener checks.
                    // With any other code the consent outcome is ignored there, and the parked
                    // call is answered only by a later start or by activity detach.
                    activity.startActivityForResult(intentPrepare, 1001);
                    Log.d("ZappServicePlugin", "VPN permission activity started successfully");
                    return Unit.INSTANCE;
                } catch (Exception permError) {
                    Log.e("ZappServicePlugin", "Failed to start VPN permission activity", permError);
                    // The parking is undone so that the listener or detach handling cannot answer
                    // this result a second time.
                    plugin.pendingConfig = null;
                    plugin.pendingResult = null;
                    result.error("START_PERMISSION_FAILED", "Failed to start permission activity: " + permError.getMessage(), null);
                    return Unit.INSTANCE;
                }
            }

            Log.d("ZappServicePlugin", "VPN permission already granted, starting VPN");
            // startVpnService answers result itself, with success or START_FAILED.
            plugin.startVpnService(config, result);
        } catch (Exception e) {
            Log.e("ZappServicePlugin", "Error in startVPN", e);
            // Any other failure, such as a context that was never set, becomes START_FAILED with
            // the exception message.
            result.error("START_FAILED", "Failed to start VPN: " + e.getMessage(), null);
        }
        return Unit.INSTANCE;
    }
}
