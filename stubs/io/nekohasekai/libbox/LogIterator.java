// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** One batch of log lines, as the command client read it. */
public final class LogIterator {
    private final Iterator<String> lines;

    LogIterator(List<String> lines) {
        this.lines = lines.iterator();
    }

    public boolean hasNext() {
        return lines.hasNext();
    }

    public LogEntry next() {
        return new LogEntry(lines.next());
    }
}
