/*
 * Every interceptor reports the shared InterceptorKey instance, so identity lookups find it.
 */
package app.coroutine;

/** The context element under InterceptorKey. */
public interface ContinuationInterceptor extends ContextElement {
    @Override
    default ContextKey<?> getKey() {
        return InterceptorKey.INSTANCE;
    }
}
