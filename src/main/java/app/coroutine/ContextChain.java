package app.coroutine;

import kotlin.jvm.functions.Function2;

/**
 * Keyed set of context elements supporting lookup, removal, folding and combination.
 */
public interface ContextChain {
    ContextElement get(ContextKey<?> key);

    ContextChain minusKey(ContextKey<?> key);

    <R> R fold(R initial, Function2<? super R, ? super ContextElement, ? extends R> operation);

    /** The other context's elements are folded into this one, each replacing one of its key. */
    default ContextChain plus(ContextChain context) {
        if (context == EmptyContext.INSTANCE) {
            return this;
        }
        return (ContextChain) context.fold(this, new FoldOperation(1));
    }
}
