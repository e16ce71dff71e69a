/*
 * Gives the state machine base a fixed context: the context passed to the constructor replaces the
 * base's empty one and never changes.
 */
package app.coroutine.jvm;

import app.coroutine.ContextChain;
import app.coroutine.Continuation;

/** A state machine that runs in the context it is given. */
public abstract class ContinuationImpl extends RestrictedContinuationImpl {
    private final ContextChain context;

    public ContinuationImpl(Continuation<Object> completion, ContextChain context) {
        super(completion);
        this.context = context;
    }

    @Override
    public ContextChain getContext() {
        return context;
    }
}
