// Stand-in for the Flutter engine's plug-in API (the engine is not to be had here).
package io.flutter.plugin.common;

/** A named stream of events to the Dart side; its handler is kept by the messenger. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Told when the Dart side starts and stops listening. */
    public interface StreamHandler {
        void onListen(EventSink events);

        void onCancel();
    }

    /**
     * Only success here; Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }
}
