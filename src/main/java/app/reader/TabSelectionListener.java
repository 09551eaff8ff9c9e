package app.reader;

import com.google.android.material.tabs.TabLayout;

/**
 * Selecting and reselecting a tab both report its position, so tapping the current tab repeats the
 * change. Unselecting does nothing.
 */
public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final ReaderFragment fragment;
    public TabSelectionListener(ReaderFragment fragment) { this.fragment = fragment; }
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        ReaderFragment.onTabChanged(this.fragment, tab.getPosition());
    }
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        ReaderFragment.onTabChanged(this.fragment, tab.getPosition());
    }
    @Override
    public final void onTabUnselected(TabLayout.Tab tab) { }
}
