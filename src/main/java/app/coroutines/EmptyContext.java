/*
 * Acts as the context with no elements: lookups find nothing, fold returns its seed unchanged, and
 * removals return itself.
 */
package app.coroutines;

import app.function.Func2;

/**
 * The context without elements.
 */
public final class EmptyContext implements CoroutineContext {

    /**
     * Callers test for emptiness by identity against this instance, and the private constructor
     * keeps it the only one.
     */
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {}

    @Override
    public Element get(Key key) {
        return null;
    }

    @Override
    public Object fold(Object initial, Func2 operation) {
        return initial;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return context;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
