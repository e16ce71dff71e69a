/*
 * Stores context elements as a left-leaning chain, each node pairing one element with the chain to
 * its left. Lookup walks leftward from the newest element, removal rebuilds only the nodes above
 * the removed key, and equality treats chains as sets by comparing size and membership.
 */
package app.coroutine

import java.io.Serializable

public class CombinedContext(
    public val element: ContextElement,
    public val left: ContextChain,
) : ContextChain, Serializable {

    /**
     * Folds the left part first, so elements are visited oldest first and this node's element
     * last.
     */
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R =
        operation(left.fold(initial, operation), element)

    override operator fun get(key: ContextKey<*>): ContextElement? {
        var cur = this
        while (true) {
            // Iterates rather than recursing; the rightmost element matching the key wins.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun minusKey(key: ContextKey<*>): ContextChain {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // An absent key keeps this node as is; an emptied left collapses to the bare element.
            newLeft === left -> this
            newLeft === EmptyContext.INSTANCE -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    private fun size(): Int {
        var cur = this
        // Starts at 2 because the final non-combined left holds one element; two nested nodes give
        // 3.
        var size = 2
        while (true) {
            cur = (cur.left as? CombinedContext) ?: return size
            size++
        }
    }

    private fun contains(element: ContextElement): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as ContextElement)
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext &&
                other.size() == size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[${fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    }}]"
}
