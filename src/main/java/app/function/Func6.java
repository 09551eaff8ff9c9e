package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes six Object arguments and returns an Object.
 */
public interface Func6 extends Invokable {
    Object invoke(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6);
}
