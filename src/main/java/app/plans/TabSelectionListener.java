/*
 * Keeps a details fragment's mode in step with its tab bar: each selection stores the tab's
 * position as the mode and re-renders the fragment's HTML. Reselecting or unselecting a tab does
 * nothing.
 */
package app.plans;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {

    public final PlanDetailsFragment owner;

    public TabSelectionListener(PlanDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int selectedIndex = tab.getPosition();
        this.owner.mode = selectedIndex;
        this.owner.renderHtml();
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

}
