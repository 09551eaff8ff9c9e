/*
 * Tab listener for TextOnImageFragment. It stores the selected index in selectedTab, which the
 * preview touch handler compares with highlightTabIndex, and it recolors the tab icons.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.tabs.TabLayout;

/** Applies accent tint to selected tab icons and neutral tint to unselected tabs. */
public final class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    public final TextOnImageFragment handler;

    public TabSelectedListener(TextOnImageFragment imageScaleHandler) {
        this.handler = imageScaleHandler;
    }

    /**
     * Reselecting a tab changes nothing, because selectedTab already holds that index.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        TextOnImageFragment ctx = this.handler;
        ctx.selectedTab = position;
        Drawable icon = tab.getIcon();
        if (icon != null) {
            // The selected icon is tinted with the fragment's current slider color using SRC_IN,
            // so the icon's shape keeps its alpha and takes the new color.
            icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ctx.sliderColor(), BlendModeCompat.SRC_IN));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Drawable icon = tab.getIcon();
        if (icon != null) {
            icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#909090"), BlendModeCompat.SRC_IN));
        }
    }
}
