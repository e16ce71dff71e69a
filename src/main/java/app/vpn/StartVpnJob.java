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

import kotlinx.coroutines.CoroutineScope;

import io.flutter.plugin.common.MethodChannel;

/**
 * Coroutine body behind the start method. It asks for VPN permission if needed, otherwise it
 * starts the service directly. result is answered on every path, except that launching the
 * permission activity defers the answer to VpnPermissionResultListener.
 */
public final class StartVpnJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String config;
    public final VpnPlugin plugin;
    public final MethodChannel.Result result;

    public StartVpnJob(VpnPlugin vpnPlugin, MethodChannel.Result result, String str, Continuation continuation) {
        super(2, continuation);
        this.plugin = vpnPlugin;
        this.result = result;
        this.config = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StartVpnJob(plugin, result, config, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        StartVpnJob job = (StartVpnJob) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        VpnPlugin vpnPlugin = plugin;
        MethodChannel.Result result2 = result;
        ResultKt.throwOnFailure(obj);
        try {
            Context context = vpnPlugin.context;
            // A null context ends in a thrown exception, which is caught below and reported as
            // START_FAILED.
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }

            Intent intentPrepare = VpnService.prepare(context);
            Log.d("ZappServicePlugin", "VpnService.prepare() returned: " + (intentPrepare != null));

            String str = config;
            // A non-null intent from VpnService.prepare means the user has not yet granted VPN
            // permission.
            if (intentPrepare != null) {
                Log.d("ZappServicePlugin", "VPN permission needed");
                Log.d("ZappServicePlugin", "Intent details: action=" + intentPrepare.getAction() + ", component=" + intentPrepare.getComponent() + ", package=" + intentPrepare.getPackage());

                try {
                    Activity activity = vpnPlugin.activity;
                    // The activity is read again because it may have detached since onMethodCall
                    // checked it.
                    if (activity == null) {
                        Log.e("ZappServicePlugin", "Activity became null");
                        result2.error("NO_ACTIVITY", "Activity became unavailable", null);
                        return unit;
                    }

                    // The pending values must be stored before launching the activity, because the
                    // result listener reads them.
                    // A start still waiting for permission is answered first, as this one takes its place.
                    if (vpnPlugin.pendingResult != null) {
                        vpnPlugin.pendingResult.error("START_FAILED", "Failed to start VPN: replaced by a later start", null);
                    }
                    vpnPlugin.pendingConfig = str;
                    vpnPlugin.pendingResult = result2;

                    Log.d("ZappServicePlugin", "Starting VPN permission activity with requestCode=1001");
                    // 1001 must match the code VpnPermissionResultListener accepts.
                    activity.startActivityForResult(intentPrepare, 1001);
                    Log.d("ZappServicePlugin", "VPN permission activity started successfully");
                    return unit;
                } catch (Exception permError) {
                    Log.e("ZappServicePlugin", "Failed to start VPN permission activity", permError);
                    // Clearing the pending values keeps a stray later result from answering this
                    // call a second time.
                    vpnPlugin.pendingConfig = null;
                    vpnPlugin.pendingResult = null;
                    result2.error("START_PERMISSION_FAILED", "Failed to start permission activity: " + permError.getMessage(), null);
                    return unit;
                }
            }

            Log.d("ZappServicePlugin", "VPN permission already granted, starting VPN");
            vpnPlugin.startVpnService(str, result2);
        } catch (Exception e) {
            Log.e("ZappServicePlugin", "Error in startVPN", e);
            result2.error("START_FAILED", "Failed to start VPN: " + e.getMessage(), null);
        }
        return unit;
    }
}
