/*
 * Fold callback that ContextChain.plus creates in mode 1 to merge another chain's elements into
 * this one, element by element; mode 0 serves string rendering.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/** Mode 0 joins elements into a comma-separated string; any other mode adds an element to a context. */
public final class FoldOperation implements Function2 {
    public final int mode;

    public FoldOperation(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object accumulated, Object next) {
        switch (this.mode) {
            case 0:
                String acc = (String) accumulated;
                ContextElement element = (ContextElement) next;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // An empty accumulator takes the first element's text as is, so folding A then B
                // gives "A", then "A, B".
                if (acc.length() == 0) {
                    return element.toString();
                }
                return acc + ", " + element;
            default:
                ContextChain context = (ContextChain) accumulated;
                ContextElement added = (ContextElement) next;
                Intrinsics.checkNotNullParameter(context, "acc");
                Intrinsics.checkNotNullParameter(added, "element");
                // Any element with the same key is removed first, so the added element replaces it
                // instead of sitting beside it.
                ContextChain remaining = context.minusKey(added.getKey());
                if (remaining != EmptyContext.INSTANCE) {
                    ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(InterceptorKey.INSTANCE);
                    if (interceptor == null) {
                        return new CombinedContext(added, remaining);
                    }
                    ContextChain rest = remaining.minusKey(InterceptorKey.INSTANCE);
                    if (rest == EmptyContext.INSTANCE) {
                        return new CombinedContext(interceptor, added);
                    }
                    return new CombinedContext(interceptor, new CombinedContext(added, rest));
                }
                // Nothing was left after removing the key, so the added element alone is the new
                // chain.
                return added;
        }
    }
}
