package app.coroutines;

/**
 * Key of an Element in a CoroutineContext. Keys compare by identity.
 */
public interface Key {}
