package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes four Object arguments and returns an Object.
 */
public interface Func4 extends Invokable {
    Object invoke(Object arg1, Object arg2, Object arg3, Object arg4);
}
