/*
 * Callback interface that pairs a context chain with a result receiver.
 */
package app.coroutine;

public interface Continuation<T> {
    ContextChain getContext();

    void resumeWith(Object result);
}
