/*
 * Exposes the frame that called this one, so frames can be followed upward as a chain.
 */
package app.coroutine;

public interface CallerFrame {
    CallerFrame getCallerFrame();
}
