/*
 * Receives the outcome of the VPN consent activity that StartVpnJob launched with request code
 * 1001. On consent it starts the service with the parked config and result. On refusal it fails
 * the parked result and emits "permission_denied" on the event stream. In both cases the parked
 * values are cleared.
 */
package app.vpn;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;


/** 实现 VPN 权限 Activity 回调的接口。 */
public final class VpnPermissionResultListener implements ActivityResultListener {
  public final VpnPlugin plugin;

  public VpnPermissionResultListener(VpnPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes return false so that other result listeners on the activity can handle
    // them.
    if (requestCode != 1001) {
      return false;
    }
    Log.d("ZappServicePlugin", "VPN permission result: resultCode=" + resultCode);

    if (resultCode == Activity.RESULT_OK) {
      Log.d("ZappServicePlugin", "VPN permission granted, starting VPN");
      String config = plugin.pendingConfig;
      MethodChannel.Result result = plugin.pendingResult;
      // Both parked values are needed; if either is missing, consent is recorded but no start
      // happens and nothing is answered.
      if (config != null && result != null) {
        plugin.startVpnService(config, result);
      }
    } else {
      Log.w("ZappServicePlugin", "VPN permission denied");
      MethodChannel.Result result = plugin.pendingResult;
      if (result != null) {
        result.error("VPN_PERMISSION_DENIED", "VPN permission was denied", null);
      }

      EventSink eventSink = plugin.eventSink;
      if (eventSink != null) {
        eventSink.success("permission_denied");
      }
    }

    // 清空pending状态
    plugin.pendingResult = null;
    plugin.pendingConfig = null;
    return true;
  }
}
