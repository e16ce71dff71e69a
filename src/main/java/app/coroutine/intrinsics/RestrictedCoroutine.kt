/*
 * Runs a suspending receiver lambda as the same two-step state machine, but for restricted
 * suspension with no context: construction fails unless the completion's context is the empty
 * instance, and the reported context is always empty.
 */
package app.coroutine.intrinsics

import app.coroutine.ContextChain
import app.coroutine.Continuation
import app.coroutine.EmptyContext
import app.coroutine.jvm.RestrictedContinuationImpl

internal class RestrictedCoroutine<R, T>(
    private val block: suspend R.() -> T,
    completion: Continuation<T>,
    private val receiver: R,
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {
    init {
        require(completion.context === EmptyContext.INSTANCE) {
            "Coroutines with restricted suspension must have EmptyCoroutineContext"
        }
    }

    override fun getContext(): ContextChain = EmptyContext.INSTANCE
    private var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? = when (label) {
        0 -> {
            // The label advances before the block is invoked, so a resumption after it suspends
            // takes the second branch.
            label = 1
            requireCompletion(result)
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
        }
        1 -> {
            label = 2
            requireCompletion(result)
            result
        }
        else -> throw IllegalStateException("This coroutine had already completed")
    }
}
