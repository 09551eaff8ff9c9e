/*
 * Tap callbacks that switch on mode. Mode 0 acts on a ChapterFragment and its reader host. Any
 * other mode acts on an AppImageViewerActivity, which handles single taps only and leaves double
 * taps unconsumed.
 */
package app.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import app.main.BaseReaderActivity2;

import com.bririvan.zh.tov.bible.AppImageViewerActivity;

/** Double-tap and single-tap gesture callbacks for chapter or image viewer surfaces. */
public final class TapGestureListener implements GestureDetector.OnDoubleTapListener {

    public final int mode;
    public final Object target;

    public TapGestureListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                ChapterFragment chapterFragment = (ChapterFragment) this.target;
                // Mode 0 returns true even when the setting is off, so the double tap is consumed
                // either way.
                if (chapterFragment.fullScreenOnDoubleTap) {
                    ((BaseReaderActivity2) chapterFragment.host).toggleFullScreenOnDoubleTap();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                ChapterFragment chapterFragment = (ChapterFragment) this.target;
                // tapHandled lets other chapter code suppress the bar toggle for one tap. It is
                // cleared after every confirmed single tap, whether or not it suppressed anything.
                if (!chapterFragment.tapHandled) {
                    ((BaseReaderActivity2) chapterFragment.host).animateControlBars();
                }
                chapterFragment.tapHandled = false;
                return false;
            default:
                AppImageViewerActivity appImageViewerActivity = (AppImageViewerActivity) this.target;
                // Visibility 0 is VISIBLE. A tap while the controls are showing hides the system
                // UI; otherwise this branch restores the bars and the controls.
                if (appImageViewerActivity.controlsLayout.getVisibility() == 0) {
                    appImageViewerActivity.hideSystemUi();
                } else {
                    // Adds FLAG_FORCE_NOT_FULLSCREEN and clears FLAG_LAYOUT_NO_LIMITS and
                    // FLAG_FULLSCREEN.
                    appImageViewerActivity.getWindow().addFlags(2048);
                    appImageViewerActivity.getWindow().clearFlags(512);
                    appImageViewerActivity.getWindow().clearFlags(1024);
                    // Masking with -2051 clears the hide-navigation (2) and immersive (2048) bits
                    // and keeps every other visibility flag.
                    appImageViewerActivity.getWindow().getDecorView().setSystemUiVisibility(appImageViewerActivity.getWindow().getDecorView().getSystemUiVisibility() & (-2051));
                    appImageViewerActivity.controlsLayout.setVisibility(0);
                    // Requests a new inset pass so the controls layout receives the insets of the
                    // bars just restored.
                    ViewCompat.requestApplyInsets(appImageViewerActivity.controlsLayout);
                }
                return false;
        }
    }
}
