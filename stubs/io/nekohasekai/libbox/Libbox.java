// Stand-in for the libbox VPN core, a Go library behind gomobile that no registry serves: a small
// working replacement of the members this project calls. Its command server and client carry log
// lines over loopback, the server's port written in command.sock under the base path (a UNIX
// socket path there would be too long under Robolectric). The tunnel core, TunnelCore, is a plain
// stand-in that routes no traffic.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class Libbox {
    static volatile String basePath;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        basePath = options.basePath;
    }

    /** The stand-in writes no localised text. */
    public static void setLocale(String value) {
    }

    /** Creates the file that the core's standard error goes to. */
    public static void redirectStderr(String path) {
        // Only creates the file; libbox also points the process's standard error there.
        try {
            new File(path).createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A core for the config text; text that is not a JSON object is refused. */
    public static TunnelCore newService(String configContent, PlatformInterface platform) throws Exception {
        JSONTokener tokener = new JSONTokener(configContent);
        if (!(tokener.nextValue() instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new Exception("decode config: not a JSON object");
        }
        return new TunnelCore(platform);
    }

    static File commandSocket() {
        return new File(basePath, "command.sock");
    }
}
