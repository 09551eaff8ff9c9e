/*
 * Re-renders the plans chooser when a tab is picked, passing it the EnumSet stored at that tab's
 * position in host.tabPlanSets. Selections are ignored while host.building is set, and unselecting
 * or reselecting a tab does nothing.
 */
package app.plans;

import com.google.android.material.tabs.TabLayout;

import java.util.EnumSet;

public final class PlanTabSelectListener implements TabLayout.OnTabSelectedListener {
    public final PlansFragment host;

    public PlanTabSelectListener(PlansFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        PlansFragment fragment = host;
        if (!fragment.building) {
            EnumSet aliases = (EnumSet) fragment.tabPlanSets.get(position);
            fragment.renderPlanChooser(aliases);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
