/*
 * Applies system bar and display cutout insets to the reader's root view and keeps the navigation
 * bar color in step. Side padding uses the larger of the bar and cutout inset on each side. Bottom
 * padding and the value passed to updateNavigationBarColor depend on orientation, full-screen
 * mode, whether the top or bottom bar or the controls are showing, the autoPlay2 flag and the page
 * border settings. The view's background is reset to the player text color on every pass.
 */
package app.reader;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.feed.ChapterShareManager;
import app.reader2.ReaderSession;

import java.util.ArrayList;

public final class ReaderInsetsListener implements OnApplyWindowInsetsListener {
    public final AudioPlayerFragment host;

    public ReaderInsetsListener(AudioPlayerFragment host) {
        this.host = host;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
        AudioPlayerFragment fragment = this.host;
        view.setBackgroundColor(fragment.getPlayerTextColor());
        Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        DisplayCutoutCompat cutout = insetsCompat.getDisplayCutout();
        int navigationPadding = 0;
        int cutoutLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
        int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;
        // For example, a left bar inset of 0 with a cutout inset of 90 gives 90.
        int left = Math.max(insets.left, cutoutLeft);
        int right = Math.max(insets.right, cutoutRight);
        // First path: landscape or not full screen, with both bars hidden (View.VISIBLE is 0) and
        // the controls not showing.
        if (fragment.isLandscape() || !fragment.isFullscreenMode()) {
            ChapterShareManager topBar = fragment.backgroundStyle;
            if ((topBar == null || ((LinearLayout) topBar.source).getVisibility() != 0) && !fragment.isControlsShowing()) {
                ChapterShareManager bottomBar = fragment.bottomBarB;
                if (bottomBar == null || ((LinearLayout) bottomBar.source).getVisibility() != 0) {
                    boolean borderAvailable = fragment.getConfig().hasExtras();
                    int padBottom = 1;
                    boolean bordered;
                    if (borderAvailable) {
                        BookPosition position;
                        // With more than one panel the border decision follows the second panel's
                        // book; otherwise it follows the first, at the session's current chapter.
                        if (((ArrayList) fragment.getBookContext().getPanels()).size() > 1) {
                            ReaderSession session = fragment.getBookContext();
                            position = session.positionFor(session.getSecondPanelBook(), session.currentChapter);
                        } else {
                            ReaderSession session = fragment.getBookContext();
                            position = session.positionFor(session.getFirstPanelBook(), session.currentChapter);
                        }
                        bordered = fragment.getBookContext().shouldShowBorder(position);
                        if (bordered) {
                            // A border the session would show can still be turned off by the
                            // "border-enabled" setting, which defaults to on.
                            bordered = fragment.getAudioStore().getBoolean("border-enabled", true);
                        }
                    } else {
                        bordered = false;
                    }

                    // Bottom padding stays at the bar inset when the page is bordered, autoPlay2
                    // is set, or either pane reports a border. Otherwise it drops to 0.
                    if (!bordered && !fragment.autoPlay2) {
                        ChapterFragment primary = fragment.getPrimaryPlayer();
                        boolean showsBorder;
                        if (primary != null) {
                            showsBorder = primary.showsBorder;
                        } else {
                            showsBorder = false;
                        }

                        if (!showsBorder) {
                            ChapterFragment secondary = fragment.getSecondaryPlayer();
                            if (secondary != null) {
                                showsBorder = secondary.showsBorder;
                            }
                        }

                        if (!showsBorder) {
                            padBottom = 0;
                        }
                    }

                    int paddingBottom = padBottom != 0 ? insets.bottom : 0;
                    view.setPadding(left, view.getPaddingTop(), right, paddingBottom);
                    AudioPlayerFragment.updateNavigationBarColor(fragment, 0);
                    return insetsCompat;
                }
            }
        }

        // Second path: bottom padding is the bar inset only with autoPlay2, in landscape or not
        // full screen.
        int paddingBottom = fragment.autoPlay2 && (fragment.isLandscape() || !fragment.isFullscreenMode()) ? insets.bottom : 0;
        view.setPadding(left, view.getPaddingTop(), right, paddingBottom);
        if (!fragment.autoPlay2) {
            ChapterShareManager topBar = fragment.backgroundStyle;
            if ((topBar == null || ((LinearLayout) topBar.source).getVisibility() != 0) && !fragment.isControlsShowing()) {
                ChapterShareManager bottomBar = fragment.bottomBarB;
                if (bottomBar == null || ((LinearLayout) bottomBar.source).getVisibility() != 0) {
                    // Reaching here with bars and controls all hidden means portrait full screen,
                    // so the navigation bar gets 0.
                    AudioPlayerFragment.updateNavigationBarColor(fragment, navigationPadding);
                    return insetsCompat;
                }
            }

            if (fragment.isLandscape() || !fragment.isFullscreenMode()) {
                // A visible bar or the controls, in landscape or not full screen, pass the bottom
                // inset to the navigation bar color. With autoPlay2 it stays 0.
                navigationPadding = insets.bottom;
            }
        }

        AudioPlayerFragment.updateNavigationBarColor(fragment, navigationPadding);
        return insetsCompat;
    }
}
