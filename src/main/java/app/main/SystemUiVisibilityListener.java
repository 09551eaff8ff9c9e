/*
 * Puts the activity back into full screen whenever the system bars reappear, unless a passage is
 * set.
 */
package app.main;

import android.view.View;

/**
 * Listener for system UI visibility changes.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final BaseReaderActivity2 activity;

    public SystemUiVisibilityListener(BaseReaderActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A visibility of 0 means no hiding flags are set, so the bars are showing.
        if (visibility == 0 && !this.activity.isPassageSet()) {
            this.activity.enterFullScreen();
        }
    }
}
