package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes three Object arguments and returns an Object.
 */
public interface Func3 extends Invokable {
    Object invoke(Object arg1, Object arg2, Object arg3);
}
