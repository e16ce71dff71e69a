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
    public final Object invoke(Object obj, Object element) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                ContextElement element2 = (ContextElement) element;
                Intrinsics.checkNotNullParameter(str, "acc");
                Intrinsics.checkNotNullParameter(element2, "element");
                // In mode 0 the first element gets no leading separator, so a single element
                // yields just its own string.
                if (str.length() == 0) {
                    return element2.toString();
                }
                return str + ", " + element2;
            default:
                ContextChain coroutineContext = (ContextChain) obj;
                ContextElement element3 = (ContextElement) element;
                Intrinsics.checkNotNullParameter(coroutineContext, "acc");
                Intrinsics.checkNotNullParameter(element3, "element");
                // Any element with the same key is dropped first, so the new element replaces it
                // instead of appearing twice.
                ContextChain coroutineContext2 = coroutineContext.minusKey(element3.getKey());
                EmptyContext emptyCoroutineContext = EmptyContext.INSTANCE;
                // If the interceptor is present, it is kept outermost. With nothing else left, it
                // pairs directly with the new element.
                if (coroutineContext2 != emptyCoroutineContext) {
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor) coroutineContext2.get(interceptorKey);
                    if (continuationInterceptor == null) {
                        return new CombinedContext(element3, coroutineContext2);
                    }
                    ContextChain coroutineContext3 = coroutineContext2.minusKey(interceptorKey);
                    if (coroutineContext3 == emptyCoroutineContext) {
                        return new CombinedContext(continuationInterceptor, element3);
                    }
                    return new CombinedContext(continuationInterceptor, new CombinedContext(element3, coroutineContext3));
                }
                // Nothing else remained, so the element alone is the result.
                return element3;
        }
    }
}
