/*
 * Single-method callback, called with no arguments, to signal that work has completed.
 */
package app.ui5;

public interface CompletionCallback {

    void onComplete();
}
