// Stand-in for the Flutter engine's messenger (the engine is not to be had here): it holds each
// channel's handler under the channel's name, where the host reaches it; no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    /** A null handler removes the channel's handler. */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            // Keeps the channel's own handler object; Flutter's channels register a byte-level
            // handler that wraps it.
            handlers.put(channel, handler);
        }
    }

    /** The host's part: the handler set for the channel, or null. */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
