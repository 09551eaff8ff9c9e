/*
 * A single layout-change listener class whose kind selects the target type and the reaction. Kind
 * 0 switches a calculator panel between side-by-side and stacked layouts and resizes its text.
 * Kind 1 passes the new size to a game fragment, and kind 2 refreshes audio player toolbar icons
 * when the width changes. Kind 3 reapplies a carousel's alignment after its bounds move, and any
 * other kind repositions a navigation item's badge. The target must have the type that its kind
 * casts to, or a ClassCastException is thrown.
 */
package app.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reader.AudioPlayerFragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.navigation.NavigationBarItemView;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        switch (kind) {
            case 0: {
                CalculatorFragment fragment = (CalculatorFragment) target;
                // The usable size excludes padding, so the landscape test compares content width
                // and height.
                int width = right - left - view.getPaddingLeft() - view.getPaddingRight();
                int height = bottom - top - view.getPaddingTop() - view.getPaddingBottom();
                // Skipped while the view has no size or before panel exists, and when its size is
                // unchanged: new layout params ask for another layout pass, which would come back here.
                if (fragment.panel != null && width > 0 && height > 0
                        && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    // Side by side when wider than tall, stacked otherwise
                    boolean landscape = width > height;
                    int margin = fragment.dpToPx(4);
                    if (landscape) {
                        fragment.panel.setOrientation(LinearLayout.HORIZONTAL);
                        // With zero widths and weights of 0.38 and 0.62, LinearLayout splits the
                        // free width: 1000 px gives about 380 for the display and 620 for the
                        // keypad, before margins.
                        ViewGroup.MarginLayoutParams displayParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.38F);
                        displayParams.setMargins(margin, margin, margin, margin);
                        fragment.card.setLayoutParams(displayParams);
                        ViewGroup.MarginLayoutParams keypadParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.62F);
                        keypadParams.setMargins(margin, 0, margin, 0);
                        fragment.keypad.setLayoutParams(keypadParams);
                    } else {
                        fragment.panel.setOrientation(LinearLayout.VERTICAL);
                        ViewGroup.MarginLayoutParams displayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.3F);
                        displayParams.setMargins(margin, margin, margin, margin);
                        fragment.card.setLayoutParams(displayParams);
                        // In portrait the keypad is capped at 560 dp. At a density of 3, a 2000 px
                        // view gives min(2000, 1680) = 1680 px.
                        int keypadWidth = Math.min(width, fragment.dpToPx(560));
                        LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(keypadWidth, 0, 0.7F);
                        // A capped keypad is narrower than the panel, so it is centered.
                        keypadParams.gravity = Gravity.CENTER_HORIZONTAL;
                        keypadParams.setMargins(margin, 0, margin, 0);
                        fragment.keypad.setLayoutParams(keypadParams);
                    }
                    fragment.expressionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 36.0F : 40.0F);
                    fragment.resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 22.0F : 26.0F);
                    int buttonTextSize = landscape ? 26 : 30;
                    // The loop bound of 19 equals the length of this array of button ids.
                    int[] buttonIds = {2131361923, 2131361924, 2131361925, 2131361926, 2131361927, 2131361928, 2131361929,
                            2131361930, 2131361931, 2131361932, 2131361946, 2131361943, 2131361948, 2131361945,
                            2131361942, 2131361941, 2131361947, 2131361944, 2131361949};
                    for (int index = 0; index < 19; index++) {
                        ((TextView) fragment.panel.findViewById(buttonIds[index])).setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
                    }
                }
                break;
            }
            case 1:
                GameFragment fragment1 = (GameFragment) target;
                // The game receives the full bounds, including padding.
                fragment1.updateLayout(right - left, bottom - top);
                break;
            case 2:
                AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) target;
                int width = right - left;
                int oldWidth = oldRight - oldLeft;
                // Only width changes refresh the icons; a change in height alone does nothing.
                if (width != oldWidth) {
                    audioPlayerFragment.updateToolbarIcons();
                }
                break;
            case 3:
                CarouselLayoutManager carousel = (CarouselLayoutManager) target;
                // A change of bounds refreshes the keylines; setting the alignment again does that.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // The call is posted so that it runs after the current layout pass rather than
                    // inside it.
                    view.post(() -> carousel.setCarouselAlignment(carousel.getCarouselAlignment()));
                }
                break;
            default:
                BadgeDrawable badge = ((NavigationBarItemView) target).getBadge();
                // The icon's badge follows the icon while it is shown.
                if (view.getVisibility() == View.VISIBLE && badge != null) {
                    // When USE_COMPAT_PARENT is set, the parent is cast to FrameLayout, so the
                    // view must sit in one.
                    BadgeUtils.setBadgeDrawableBounds(badge, view, BadgeUtils.USE_COMPAT_PARENT ? (FrameLayout) view.getParent() : null);
                }
                break;
        }
    }
}
