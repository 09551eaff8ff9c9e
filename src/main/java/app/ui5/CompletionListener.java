package app.ui5;

/**
 * The interface that defines a listener to notify about a completed callback.
 */
public interface CompletionListener {
    /**
     * Takes no arguments, so any result has to be read elsewhere.
     */
    void onComplete();
}
