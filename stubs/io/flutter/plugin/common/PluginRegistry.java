// Stand-in for the Flutter engine's plug-in API (the engine is not to be had here).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    /** Receives the results of activities that a plug-in started. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
