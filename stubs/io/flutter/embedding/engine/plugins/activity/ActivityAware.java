// Stand-in for the Flutter engine's plug-in API (the engine is not to be had here).
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that the engine tells of the activity it runs in. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
