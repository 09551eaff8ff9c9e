package app.books.export;

import com.google.android.material.tabs.TabLayout;

/**
 * Switches a LanguagePickerFragment between its "Suggested" tab (position 0, tabIndex 1) and its
 * "All" tab (position 1, tabIndex 2).
 */
public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final LanguagePickerFragment owner;

    public TabSelectionListener(LanguagePickerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        this.owner.tabIndex = tab.getPosition() == 0 ? 1 : 2;
        this.owner.loadData();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
