/*
 * Runnable that performs one of several deferred actions on an AudioPlayerFragment, chosen by the
 * integer code given at construction, so one class can be posted to handlers for every case. Codes
 * 3 to 5 pause, resume or refit the primary player's image view. Code 6 acts on a one-shot feature
 * flag. Code 7 starts playback and then schedules code 5 to run 100 ms later on the main thread.
 */
package app.reader;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.PlayerPool;
import app.ui5.ZoomTapImageView;

public final class FragmentAction implements Runnable {
    public final int action;
    public final AudioPlayerFragment fragment;
    public FragmentAction(AudioPlayerFragment reader, int action) {
        this.action = action; this.fragment = reader;
    }
    @Override
    public final void run() {
        // Any code outside 0 to 7 falls to the default branch, which only re-highlights the
        // current segment and sets the page record duration to 250.
        switch (action) {
        case 0:
            this.fragment.statusText.setVisibility(View.GONE);
            break;
        case 1:
            this.fragment.animateControlsOut(2000);
            break;
        case 2:
            AudioEngine audioEngine = this.fragment.getSearchFilter();
            if (audioEngine != null) {
                audioEngine.update();
            }
            break;
        case 3:
            ChapterFragment reader = this.fragment.getPrimaryPlayer();
            if (reader != null) {
                ZoomTapImageView img = reader.imageView;
                if (img != null) {
                    img.paused = true;
                }
            }
            break;
        case 4:
            reader = this.fragment.getPrimaryPlayer();
            if (reader != null) {
                ZoomTapImageView img = reader.imageView;
                if (img != null) {
                    img.paused = false;
                    // The resume time is recorded and the view invalidated, so it redraws right
                    // after being unpaused.
                    img.resumeTime = System.currentTimeMillis();
                    img.invalidate();
                }
            }
            break;
        case 5:
            reader = this.fragment.getPrimaryPlayer();
            if (reader != null) {
                ZoomTapImageView img = reader.imageView;
                if (img != null) {
                    img.paused = false;
                    int w = img.getWidth();
                    int h = img.getHeight();
                    // A view that has not been laid out yet reports 0 width or height. In that
                    // case the refit is skipped and only the unpause above takes effect.
                    if (w != 0 && h != 0) {
                        img.bounds.set(0, 0, w, h);
                        img.fitImage();
                        img.applyTransform();
                    }
                }
            }
            break;
        case 6:
            if (this.fragment.getSettings().featureFlags.getBoolean("repeat-selection-waiting", false)) {
                // The flag is cleared before repeatSelection runs, so a second run of this action
                // does nothing until the flag is set again.
                this.fragment.getSettings().featureFlags.putBoolean("repeat-selection-waiting", false);
                this.fragment.repeatSelection(this.fragment.registry);
            }
            break;
        case 7:
            if (this.fragment.getSearchFilter() != null) {
                AudioEngine engine = this.fragment.getSearchFilter();
                PlayerPool item = this.fragment.getAppSettings();
                this.fragment.playAudioFiles(engine, item != null ? item.currentPlayer : null);
                this.fragment.highlightSegment(1, this.fragment.currentSegment);
                this.fragment.startPlayback();
                if (this.fragment.pageRecord != null) { this.fragment.pageRecord.duration = 250; }
                this.fragment.updateAudioButtons(AudioState.PLAYING);
                // Code 5 follows 100 ms later on the main looper, unpausing and refitting the
                // image once playback has been started above.
                new Handler(Looper.getMainLooper()).postDelayed(new FragmentAction(this.fragment, 5), 100L);
            }
            break;
        default:
            this.fragment.highlightSegment(1, this.fragment.currentSegment);
            if (this.fragment.pageRecord != null) { this.fragment.pageRecord.duration = 250; }
            break;
        }
    }
}
