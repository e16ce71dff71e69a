/*
 * Drives one step of a state machine for each resume. invokeSuspend receives the incoming result,
 * and whatever it returns is passed on to the completion. If it throws, the exception is wrapped
 * as a failure and passed on instead. A return of the suspension marker means the step is not
 * finished, so nothing is passed on and a later resume continues the machine. The base context is
 * always the empty one.
 */
package app.coroutine.jvm;

import app.coroutine.ContextChain;
import app.coroutine.Continuation;
import app.coroutine.EmptyContext;

import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Base of a coroutine's state machine: each resume runs invokeSuspend and hands its outcome to the
 * completion, unless the machine suspended.
 */
public abstract class RestrictedContinuationImpl implements Continuation<Object> {
    private final Continuation<Object> completion;

    public RestrictedContinuationImpl(Continuation<Object> completion) {
        this.completion = completion;
    }

    @Override
    public ContextChain getContext() {
        return EmptyContext.INSTANCE;
    }

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        if (outcome != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            completion.resumeWith(outcome);
        }
    }

    protected abstract Object invokeSuspend(Object result);

    /** Rethrows the exception of a failed result. */
    protected final void requireCompletion(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
