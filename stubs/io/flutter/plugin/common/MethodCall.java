// Stand-in for the Flutter engine's plug-in API (the engine is not to be had here).
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: the method's name and its arguments as a plain map. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null without it. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null; Flutter reads JSON objects too and throws otherwise.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
