package app.coroutines;

/**
 * An element of a CoroutineContext, which is itself a context holding only itself.
 */
public interface Element extends CoroutineContext {

    /**
     * The key of this element.
     */
    Key getKey();
}
