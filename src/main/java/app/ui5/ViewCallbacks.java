package app.ui5;

/**
 * Implemented by the reader activity; callers cast to BaseReaderActivity2 for its methods.
 */
public interface ViewCallbacks {
}
