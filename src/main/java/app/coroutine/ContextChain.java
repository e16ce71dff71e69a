package app.coroutine;

import kotlin.jvm.functions.Function2;

/**
 * Keyed set of context elements supporting lookup, removal, folding and combination.
 */
public interface ContextChain {
    ContextElement get(ContextKey key);

    ContextChain minusKey(ContextKey key);

    Object fold(Object initial, Function2 operation);

    ContextChain plus(ContextChain context);
}
