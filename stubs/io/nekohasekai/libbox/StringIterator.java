// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
