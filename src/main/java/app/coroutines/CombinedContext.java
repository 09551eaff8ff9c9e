/*
 * Stores a context as a chain that leans left: each node pairs an older context with one newer
 * element. get walks from the newest element leftward, so the newest element with a key wins. fold
 * visits elements oldest first. minusKey rebuilds only the nodes that change.
 */
package app.coroutines;

import app.function.Func2;

/**
 * A context of two or more elements: the elements of left, then element.
 */
public final class CombinedContext implements CoroutineContext {

    public final CoroutineContext left;

    public final Element element;

    public CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public Element get(Key key) {
        // This loops instead of recursing through nested combined nodes, and the first context
        // that is not combined answers last.
        CombinedContext current = this;
        while (true) {
            Element found = current.element.get(key);
            if (found != null) {
                return found;
            }
            CoroutineContext next = current.left;
            if (next instanceof CombinedContext) {
                current = (CombinedContext) next;
            } else {
                return next.get(key);
            }
        }
    }

    @Override
    public Object fold(Object initial, Func2 operation) {
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return Contexts.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // A non-null result means this node's element has the key, so dropping it leaves exactly
        // left.
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext newLeft = left.minusKey(key);
        // When nothing was removed, this returns this node itself, so an unchanged chain is shared
        // rather than copied.
        if (newLeft == left) {
            return this;
        }
        // One remaining element needs no wrapper: removing A's key from (A, B) yields B alone.
        if (newLeft == EmptyContext.INSTANCE) {
            return element;
        }
        return new CombinedContext(newLeft, element);
    }
}
