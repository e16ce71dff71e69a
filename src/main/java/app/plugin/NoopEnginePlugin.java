/*
 * Flutter plugin with no behaviour: engine attach and detach only reject a null binding, which
 * Kotlin's parameter check turns into an exception.
 */
package app.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import kotlin.jvm.internal.Intrinsics;

public final class NoopEnginePlugin implements FlutterPlugin {
    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
    }
}
