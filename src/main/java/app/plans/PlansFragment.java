package app.plans;

import com.bririvan.zh.tov.bible.R;
import app.captions.ReadingState;
import app.captions.TranslationList;
import app.main.LocalDataStore;
import app.main.DataManager;
import app.menu.MenuItemType;
import app.network.AppUtils;
import app.plan.PlanList;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plan.PlanWriter;
import app.reader.BaseReaderFragment;
import app.reader2.ReaderSession;
import app.settings2.ReaderSettings;
import app.ui.WebActionHandler;
import app.util3.StringUtils;
import app.util3.Translator;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.EnumSet;

import org.renvaren.app.android.common.components.CustomisedWebView;

/** Tabbed chooser fragment for reading plans.
 *  Each tab shows a subset of plans based on their status.
 *
 */
public class PlansFragment extends BaseReaderFragment {

    public PlanListener listener;
    public CustomisedWebView webView;
    public ArrayList tabPlanSets;
    public TabLayout tabLayout;

    public View rootView;
    public boolean building = false; // true while tabs are being configured

    @Override
    public final LinearLayout getBottomBarContainer() {
        return rootView.findViewById(R.id.bottomContainer);
    }

    @Override
    public final LinearLayout getMainContainer() {
        return (LinearLayout)rootView;
    }

    @Override
    public final int getExtraBottomPadding() {
        return 80;
    }

    /** Reapply background and tab colors */
    @Override
    public final void onBarStyleApplied() {
        // rootView and webView are null until onCreateView has run.
        if (rootView != null) rootView.setBackgroundColor(getBackgroundColor());
        if (webView != null) {
            webView.setBackgroundColor(getBackgroundColor());
            int selectedTab = tabLayout.getSelectedTabPosition();
            // The position is -1 when no tab is selected, so it is range-checked before indexing
            // tabPlanSets.
            if (selectedTab >= 0 && selectedTab < tabPlanSets.size())
                renderPlanChooser((EnumSet<PlanStatus>)tabPlanSets.get(selectedTab));
        }
        if (tabLayout != null) styleTabs();
        applyBarColors();
    }

    @Override
    public final int getBackgroundColor() { return AppUtils.parseColorOrDefault(Color.WHITE, getSettings().getStyleValue("ui.background", "background-color"));
    }

    /** Obtain the plan listener from the parent Activity */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; any other context leaves listener null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (PlanListener) activity;
            } catch (ClassCastException e) {
                // The cast failure is rethrown with the activity named in the message.
                throw new ClassCastException(activity + " must implement OnPlanListener");
            }
        }
    }

    /** Build the UI */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.plans_fragment, container, false);
        setupInsetsListener(rootView);
        LinearLayout layout = rootView.findViewById(R.id.plans_main_container);

        // Restore plans from local storage
        new LocalDataStore(getContext(), getBookContext()).restorePlans();

        // Create the web view and add it to the layout
        webView = createWebView(getBackgroundColor());
        webView.setAllowFullScreen(false);
        webView.clear();
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        layout.addView(webView);

        // Configure WebView action handler
        webView.setActionHandler(new WebActionHandler(9, this));

        // Set up page tabs
        building = true;

        // Set up custom tabs for the plans.
        tabLayout = rootView.findViewById(R.id.plansTabs);
        // The listener is registered before any tab is added, so the first addTab, which selects
        // that tab, fires while building is still true.
        tabLayout.addOnTabSelectedListener(new PlanTabSelectListener(this));

        tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));

        // Add tabs according to the plans in the publication.
        PlanList planList = getBookContext().getHighlights();
        // Tab position i and tabPlanSets entry i must stay paired, so each addTab needs a matching
        // add in the same order. The first-tab render below needs at least one of these statuses
        // to be present.
        tabPlanSets = new ArrayList<>();
        Translator translator = Translator.INSTANCE;
        if (planList.hasStatus(PlanStatus.STARTED)) {
            // A started plan, so show Started tab.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(translator.translate("Plans_Tab_My_Plans")); // My Plans
            tabLayout.addTab(tab);
            tabPlanSets.add(EnumSet.of(PlanStatus.STARTED));
        }
        if (planList.hasStatus(PlanStatus.AVAILABLE) || planList.hasStatus(PlanStatus.COMPLETED) || planList.hasStatus(PlanStatus.STOPPED)) {
            // There are some available, completed, or stopped plans, so show Available tab.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(translator.translate("Plans_Tab_Choose_Plan")); // Choose Plan
            tabLayout.addTab(tab);
            tabPlanSets.add(EnumSet.of(PlanStatus.AVAILABLE, PlanStatus.COMPLETED, PlanStatus.STOPPED));
        }
        // Completed plans show in both the Choose Plan tab and this tab.
        if (planList.hasStatus(PlanStatus.COMPLETED)) {
            // There are some completed plans, so show Completed tab.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(translator.translate("Plans_Tab_Completed_Plans")); // Completed Plans
            tabLayout.addTab(tab);
            tabPlanSets.add(EnumSet.of(PlanStatus.COMPLETED));
        }
        styleTabs(); // make sure we have correct style according to settings

        // Stop handling UI events caused by building the UI
        building = false;

        populateBottomBar(MenuItemType.PLANS, "");

        // Show the contents for the first tab
        renderPlanChooser((EnumSet<PlanStatus>)tabPlanSets.get(0));

        return rootView;
    }

    /** Adjust style of the page tabs according to the settings */
    public final void styleTabs() {
        int backgroundColor = getThemeColor(0, "ui.plans.tabs", "background-color");
        tabLayout.setBackgroundColor(backgroundColor);
        // The night theme uses a fixed light gray and ignores the style's underline color.
        if (getBookContext().readerSettings.isNightTheme()) {
            // Dark background. Use gray for the indicator underline.
            tabLayout.setSelectedTabIndicatorColor(0xFFCCCCCC);
        } else {
            // Light background. Apply the specified color to the indicator underline.
            int underlineColor = getThemeColor(0, "ui.plans.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(underlineColor);
        }
        // ColorStateList uses the first state set that matches, so the empty fallback set must
        // stay last.
        int[][] states = new int[][]{
            {-android.R.attr.state_checked},  // normal state
            { android.R.attr.state_checked},  // selected state
            {}                                // fallback
        };

        // Opaque black is used when the style gives no parsable color.
        int textColor = AppUtils.parseColorOrDefault(0xFF000000, getSettings().getStyleValue("ui.plans.tabs.text", "color"));

        // All three entries are the same, so selected and unselected tabs share one text color.
        int[] colors = new int[]{
                textColor,          // normal state
                textColor,          // selected state
                textColor           // fallback
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(colorStateList);
    }

    /** Render the plan chooser page for plans with the given statuses */
    public final void renderPlanChooser(EnumSet<PlanStatus> statuses) {

        // Draw page
        DataManager pc = getPageCache();
        PlanWriter w = new PlanWriter(pc.library, 0);
        pc.setAssetBaseUrl(w);
        w.writePlanPage("plan-chooser");
        w.writeLine("<div id=\"plan-page\">");
        ReaderSession session = w.host;
        String theme = session.readerSettings.getPresetName();
        ReaderSettings settings = session.readerSettings;
        // Tap feedback: the onclick sets the link's inline background to the theme's touch color.
        String invokeStyle = "onclick=\"javascript:this.style.background='" + settings.fontRegistry.getString("ContentsItemTouchColor", theme) + "';\"";

        // Copy plan list into a new array that is filtered for the given status
        PlanList planList = session.getHighlights();
        // The filtered copy keeps the order of the session's plan list.
        PlanList filteredList = new PlanList();
        for (PlanSetup planSetup : planList)
            if (statuses.contains(planSetup.state))
                filteredList.add(planSetup);

        for (PlanSetup plan : filteredList) {
            String planId = plan.title;
            TranslationList planTitles = plan.values;
            // The href carries the plan id with a "P-" prefix.
            String link = "P-" + planId;

            w.writeLine("<a href=\"" + link + "\" class=\"plan-chooser-link\" " + invokeStyle + ">");
            w.writeLine(w.openBlockTag("plan-chooser-plan", null));

            ReadingState readingState = plan.findOption(settings.getCurrentFont().language.getCode());
            // Prefer the option for the current font's language, and fall back to the primary
            // option when there is none or its path is blank.
            if (readingState == null || !StringUtils.isNotBlank(readingState.path))
                readingState = plan.getPrimaryOption();
            // The primary option may also have a blank path; then no image block is written.
            if (readingState != null && !StringUtils.isNotBlank(readingState.path))
                readingState = null;
            if (readingState != null) {
                String imageSource = w.prefixBaseUrl(readingState.path);
                String width = "50%";
                // width is a non-blank constant, so the style attribute is always written.
                w.writeLine("<div class=\"plan-image-block\"" + (StringUtils.isNotBlank(width) ? " style=\"width:" + width + ";\"" : "") + ">");
                w.writeLine("<img class=\"plan-image\" src=\"" + imageSource + "\">");
                w.writeLine("</div>");
            }

            // A plan with no title text gets no text block, so its link holds only the image, or
            // nothing.
            if (planTitles.hasText()) {
                w.writeLine("<div class=\"" + "plan-text-block" + "\">");
                String caption = planTitles.getTextOrDefault(session.readerSettings.getCurrentFont().language.getCode());
                w.writeLine("<div class=\"" + "plan-chooser-title" + "\">" + caption + "</div>");
                String template = w.translate2("Plans_Number_Days");
                // The plan's day count is substituted into the translated template.
                String days = StringUtils.safeFormat(null, template, plan.getDayCount());
                w.writeLine("<div class=\"plan-chooser-days\">" + days + "</div>");
                w.writeLine("</div>");
            }
            w.writeLine("</div>");
            w.writeLine("</a>");
        }
        w.writeLine("</div>");
        w.closeBody();
        w.closeHtml();
        String html = w.output.toString();
        CustomisedWebView homeView = webView;
        homeView.loadHtml(html);
    }

}
