package androidx.media3.exoplayer.source.mediaparser;

import android.view.Window;

/**
 * Window calls of Android Q and later, kept apart so callers reach them only behind their version
 * checks.
 */
public final class Api29Calls {
    private Api29Calls() {
    }

    /** Stops the system from adding a contrast scrim behind the navigation bar. */
    public static void u(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
