// Stand-in for the Flutter engine's plug-in API (the engine is not to be had here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.List;

/** The activity a plug-in runs in; the host hands each activity result to the listeners. */
public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * A listener added twice is kept twice and called twice here; Flutter keeps these listeners in
     * a set.
     */
    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /** The host's part: true once a listener has handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(listeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}
