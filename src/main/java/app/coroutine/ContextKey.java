package app.coroutine;

/** Identifies the elements of one kind in a context; E is the type of those elements. */
public interface ContextKey<E extends ContextElement> {
}
