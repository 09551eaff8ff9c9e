/*
 * Gesture states of a touch image view; FlingRunnable sets FLING, and ZoomAnimator sets
 * ANIMATE_ZOOM and then NONE.
 */
package app.ui5;

public enum TouchMode {
    NONE,
    DRAG,
    ZOOM,
    FLING,
    ANIMATE_ZOOM
}
