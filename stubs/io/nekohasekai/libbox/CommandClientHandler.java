// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

/** Told by a command client of its connection and of what the server sends. */
public interface CommandClientHandler {
    void clearLogs();

    void connected();

    void disconnected(String message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void setDefaultLogLevel(int level);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator groups);

    void writeLogs(LogIterator logs);

    void writeStatus(StatusMessage message);
}
