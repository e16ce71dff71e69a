// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

/**
 * Message only; libbox's entry also has a level.
 */
public final class LogEntry {
    private final String message;

    LogEntry(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
