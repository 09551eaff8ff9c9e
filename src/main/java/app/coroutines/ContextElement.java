/*
 * Gives an element the behavior of a one-element context. get and minusKey match only its own key,
 * by identity. fold applies the operation once to itself, and plus merges through Contexts.
 */
package app.coroutines;

import app.function.Func2;

/**
 * Base of an Element that holds its key.
 */
public abstract class ContextElement implements Element {

    public final Key key;

    public ContextElement(Key key) {
        this.key = key;
    }

    @Override
    public Key getKey() {
        return key;
    }

    @Override
    public Element get(Key key) {
        return this.key == key ? this : null;
    }

    @Override
    public Object fold(Object initial, Func2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return Contexts.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        // Removing its own key yields the empty instance, which CombinedContext.minusKey checks
        // for to collapse a node.
        return this.key == key ? EmptyContext.INSTANCE : this;
    }
}
