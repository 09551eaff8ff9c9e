package app.function;

import app.lang.Invokable;

/**
 * Invokable whose invoke takes one Object argument and returns an Object.
 */
public interface Func1 extends Invokable {
    Object invoke(Object arg1);
}
