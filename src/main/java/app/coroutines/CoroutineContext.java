package app.coroutines;

import app.function.Func2;

/**
 * Persistent context for the coroutine.
 *
 * A context is a collection of elements [Element], identified by their [Key].
 */
public interface CoroutineContext {

    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    public Element get( Key key );

    /**
     * Accumulates entries of this context starting with [initial] value and applying [operation]
     * to the current accumulator value and each element of this context.
     */
    public Object fold( Object initial, Func2 operation );

    /**
     * Returns a context containing elements from this context and elements from [context].
     */
    public CoroutineContext plus( CoroutineContext context );

    /**
     * Returns a context containing elements from this context, but without an element with
     * the specified [key].
     */
    public CoroutineContext minusKey( Key key );
}
