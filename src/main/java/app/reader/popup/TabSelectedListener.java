package app.reader.popup;

import com.google.android.material.tabs.TabLayout;

/** Listener that switches the popup's section when a tab is selected.
 *
 */
public final class TabSelectedListener implements TabLayout.OnTabSelectedListener {

    public final ChapterPopup owner;

    public TabSelectedListener(ChapterPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // Respond to tab selection.
        // Locate the appropriate tab holder.
        PlanTabHolder tabHolder = (PlanTabHolder)owner.sectionList.get(tab.getPosition());
        // The tab position indexes sectionList, so its order must match the tabs. The holder's
        // index, not the position, selects the section.
        owner.selectSection(tabHolder.index);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing
    }

    /**
     * Reselecting the current tab has no effect.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        // Do nothing
    }
}
