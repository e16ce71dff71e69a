/*
 * Wraps a suspending receiver lambda as a two-step state machine: the first resumption starts the
 * block with this object as its continuation, the second returns the value it resumed with, and
 * any further resumption throws.
 */
package app.coroutine.intrinsics

import app.coroutine.ContextChain
import app.coroutine.Continuation
import app.coroutine.jvm.ContinuationImpl

internal class CreatedCoroutine<R, T>(
    completion: Continuation<T>,
    context: ContextChain,
    private val block: suspend R.() -> T,
    private val receiver: R,
) : ContinuationImpl(completion as Continuation<Any?>, context) {
    private var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? = when (label) {
        0 -> {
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
