package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes two Object arguments and returns an Object.
 */
public interface Func2 extends Invokable {
    Object invoke(Object arg1, Object arg2);
}
