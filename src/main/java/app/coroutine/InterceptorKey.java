/*
 * The private constructor leaves INSTANCE as the only key object, which identity comparison of
 * keys needs.
 */
package app.coroutine;

/** The key of the continuation interceptor, which a context keeps outermost. */
public final class InterceptorKey implements ContextKey<ContinuationInterceptor> {
    public static final InterceptorKey INSTANCE = new InterceptorKey();

    private InterceptorKey() {
    }
}
