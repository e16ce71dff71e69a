// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    int logMaxLines;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }

    public void setLogMaxLines(int value) {
        logMaxLines = value;
    }
}
