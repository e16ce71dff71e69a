// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

/** The stand-in uses only the base path, where command.sock goes. */
public final class SetupOptions {
    String basePath;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
    }

    public void setTempPath(String value) {
    }

    public void setFixAndroidStack(boolean value) {
    }

    public void setLogMaxLines(int value) {
    }
}
