// Stand-in for gomobile's Go bridge (not served by any registry): the stand-in core of
// io.nekohasekai.libbox is plain Java, so there is no Go side to hand a context or references to.
package go;

public final class Seq {
    private Seq() {
    }

    public static void setContext(Object context) {
    }

    /** Releases the Go side's reference; no Go side holds one here. */
    public static void destroyRef(int refnum) {
    }
}
