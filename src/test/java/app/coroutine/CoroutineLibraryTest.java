/*
 * Exercises the context and coroutine classes directly, with no dispatcher. One test builds
 * contexts from two keyed elements and an interceptor, then checks the combining order, lookup,
 * removal, equality and printing. The other resumes coroutines by hand against a completion that
 * records each result.
 */
package app.coroutine;

import static org.junit.Assert.*;

import app.coroutine.intrinsics.CreatedCoroutine;
import app.coroutine.intrinsics.RestrictedCoroutine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class CoroutineLibraryTest {
    /**
     * An element that prints as its name, so the expected strings show the order of the elements
     * in a combined context.
     */
    static final class Named extends AbstractContextElement {
        final String name;

        Named(ContextKey<?> key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Keyed by the shared InterceptorKey, which is what makes combining place it last.
     */
    static final class Interceptor extends AbstractContextElement implements ContinuationInterceptor {
        Interceptor() {
            super(InterceptorKey.INSTANCE);
        }

        @Override
        public String toString() {
            return "interceptor";
        }
    }

    /**
     * Anonymous subclasses give two distinct key objects; since keys compare by identity, A and B
     * never match each other.
     */
    static final ContextKey<Named> A = new ContextKey<>() { };
    static final ContextKey<Named> B = new ContextKey<>() { };

    @Test
    public void contextsCombineLookUpRemoveFoldAndCompare() {
        Named a = new Named(A, "a");
        Named b = new Named(B, "b");
        ContextChain ab = a.plus(b);
        assertEquals("[a, b]", ab.toString());
        assertSame(b, ab.get(B));
        assertNull(a.get(B));
        // Adding a2 under A removes a and appends a2 at the end, so the result is [b, a2], not
        // [a2, b].
        assertEquals("[b, a2]", ab.plus(new Named(A, "a2")).toString());
        // Whether the interceptor is added first or in the middle, it ends up last.
        assertEquals("[a, b, interceptor]", new Interceptor().plus(a).plus(b).toString());
        assertEquals("[a, b, interceptor]", a.plus(new Interceptor()).plus(b).toString());

        // Equality and hash ignore insertion order, so b plus a equals a plus b. A different
        // element under B makes the contexts unequal.
        assertEquals(b.plus(a), ab);
        assertEquals(b.plus(a).hashCode(), ab.hashCode());
        assertNotEquals(a.plus(new Named(B, "c")), ab);

        // Removing B leaves the lone element a itself. Removing a key that is not present returns
        // the same chain, and removing the only key gives EmptyContext.
        assertSame(a, ab.minusKey(B));
        assertSame(ab, ab.minusKey(new ContextKey<>() { }));
        assertSame(EmptyContext.INSTANCE, a.minusKey(A));
        // Adding the empty context on either side returns the other side unchanged.
        assertSame(a, EmptyContext.INSTANCE.plus(a));
        assertSame(a, a.plus(EmptyContext.INSTANCE));
        assertEquals("EmptyCoroutineContext", EmptyContext.INSTANCE.toString());
    }

    /**
     * Records every result it is resumed with, so the tests can count how many deliveries happen.
     */
    static final class Completion implements Continuation<Object> {
        final List<Object> results = new ArrayList<>();
        final ContextChain context;

        Completion(ContextChain context) {
            this.context = context;
        }

        @Override
        public ContextChain getContext() {
            return context;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void coroutinesDeliverTheBlocksResultOnceAndRestrictedOnesRefuseAContext() {
        Named a = new Named(A, "a");
        Completion completion = new Completion(a);
        // The first resume runs this block, which suspends, so nothing arrives. The second resume
        // delivers 42. A third resume arrives as a failure holding IllegalStateException.
        Function2 suspending = (receiver, continuation) -> IntrinsicsKt.getCOROUTINE_SUSPENDED();
        CreatedCoroutine created = new CreatedCoroutine(completion, a, suspending, "r");
        assertSame(a, created.getContext());
        created.resumeWith(Unit.INSTANCE);
        assertEquals(List.of(), completion.results);
        created.resumeWith(42);
        assertEquals(List.of(42), completion.results);
        created.resumeWith(Unit.INSTANCE);
        assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(completion.results.get(1)));

        // The block gets the receiver r and returns r!, which the first resume delivers. The
        // completion has the empty context, as a restricted coroutine needs.
        Completion empty = new Completion(EmptyContext.INSTANCE);
        Function2 returning = (receiver, continuation) -> receiver + "!";
        RestrictedCoroutine restricted = new RestrictedCoroutine(returning, empty, "r");
        assertSame(EmptyContext.INSTANCE, restricted.getContext());
        restricted.resumeWith(Unit.INSTANCE);
        assertEquals(List.of("r!"), empty.results);

        // A failed result reaches the completion without running the block.
        new RestrictedCoroutine(returning, empty, "r").resumeWith(ResultKt.createFailure(new IOException("failed")));
        assertThrows(IOException.class, () -> ResultKt.throwOnFailure(empty.results.get(1)));

        // A completion whose context holds a is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RestrictedCoroutine(returning, completion, "r"));
    }
}
