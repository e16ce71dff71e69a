// Plain stand-in for the libbox tunnel engine (see Libbox.java): it routes no traffic, it only
// asks the platform to watch the default interface while it runs.
package io.nekohasekai.libbox;

public final class TunnelCore {
    private final PlatformInterface platform;
    private final InterfaceUpdateListener monitor = (name, index, isExpensive, isConstrained) -> { };

    TunnelCore(PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        platform.startDefaultInterfaceMonitor(monitor);
    }

    public void close() {
        platform.closeDefaultInterfaceMonitor(monitor);
    }
}
