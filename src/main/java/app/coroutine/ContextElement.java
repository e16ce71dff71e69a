/*
 * Lets one element act as a whole context; because keys are compared by identity, lookup and
 * removal match only the same key object.
 */
package app.coroutine;

/** A context holding exactly one element, found under its own key. */
public interface ContextElement extends ContextChain {
    ContextKey<?> getKey();

    @Override
    default ContextElement get(ContextKey<?> key) {
        return getKey() == key ? this : null;
    }

    @Override
    default ContextChain minusKey(ContextKey<?> key) {
        return getKey() == key ? EmptyContext.INSTANCE : this;
    }
}
