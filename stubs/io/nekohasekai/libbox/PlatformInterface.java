// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

/** What the core asks of the platform it runs on. */
public interface PlatformInterface {
    /**
     * Only some of libbox's platform calls; openTun and the like are absent.
     */
    LocalDNSTransport localDNSTransport();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    StringIterator systemCertificates();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void sendNotification(Notification notification);
}
