/*
 * Stateless singleton for a context chain with no elements. Lookups find nothing, and removal and
 * folding return their input unchanged.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EmptyContext implements ContextChain, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final ContextElement get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public final ContextChain minusKey(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final ContextChain plus(ContextChain context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding to the empty chain returns the argument as is, so EmptyContext plus X is X.
        // ContextChain.plus and FoldOperation rely on this by testing for INSTANCE by reference.
        return context;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
