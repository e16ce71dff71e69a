// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    long statusInterval;

    public void addCommand(int command) {
        commands.add(command);
    }

    public void setStatusInterval(long nanos) {
        statusInterval = nanos;
    }
}
