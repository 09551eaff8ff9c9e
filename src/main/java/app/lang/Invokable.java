package app.lang;

/**
 * Marker for function types; the app/function interfaces extend it.
 */
public interface Invokable {}
