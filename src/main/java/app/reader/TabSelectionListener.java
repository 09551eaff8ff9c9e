/*
 * Tab listener that reports the tab position to AudioPlayerFragment.onTabChanged on both selection
 * and reselection, so tapping the current tab runs the same handling again. Unselection is
 * ignored.
 */
package app.reader;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final AudioPlayerFragment fragment;
    public TabSelectionListener(AudioPlayerFragment fragment) { this.fragment = fragment; }
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        AudioPlayerFragment.onTabChanged(this.fragment, tab.getPosition());
    }
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        AudioPlayerFragment.onTabChanged(this.fragment, tab.getPosition());
    }
    @Override
    public final void onTabUnselected(TabLayout.Tab tab) { }
}
