package app.function;

import app.lang.Invokable;

/**
 * Names a kind of Invokable without adding any methods to it.
 */
public interface Reducer extends Invokable {}
