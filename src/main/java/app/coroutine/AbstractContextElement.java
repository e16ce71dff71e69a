/*
 * Base for context elements that carry a fixed key. Lookup and key removal go to ContextElement's
 * default methods, while fold treats the element as a chain with only one item.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }


    @Override
    public final ContextKey getKey() {
        return key;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return ContextElement.super.get(key);
    }

    @Override
    public ContextChain minusKey(ContextKey key) {
        return ContextElement.super.minusKey(key);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // One element folds in one step: the FoldOperation string mode with an empty initial
        // string returns this element's toString().
        return operation.invoke(initial, this);
    }

    @Override
    public final ContextChain plus(ContextChain context) {
        return ContextElement.super.plus(context);
    }
}
