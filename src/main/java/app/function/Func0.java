package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes no arguments and returns an Object.
 */
public interface Func0 extends Invokable {
    Object invoke();
}
