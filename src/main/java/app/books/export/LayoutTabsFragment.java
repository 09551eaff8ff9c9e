/*
 * Hosts the layout chooser: a tabbed ViewPager with one page per visible pane mode, plus an
 * optional button for adding Bibles. onCreateView builds the LayoutPagerAdapter, shows the page
 * for the configured pane mode and records that page's mode in selectedMode. onBarStyleApplied
 * repaints the view and passes the restyle on to each created page fragment. isCurrentPageSelected
 * reports whether the page or any page's contents changed. applyLayoutChange writes the chosen
 * mode and slot contents back to the configuration, then either returns to the open viewer or
 * reloads the panels and reopens content through the host activity held in listener.
 */
package app.books.export;

import app.reader.LayoutListener;
import app.assistant.ContentsRegistry;
import app.captions.SettingEntry;
import app.captions.SettingsList;
import app.feed.TextFormat;
import app.html.PaneMode;
import app.main.BaseReaderActivity2;
import app.reader.BaseReaderFragment;
import app.reader.ClickForwarder;
import app.reader2.BibleBooks;
import app.reader2.BookModel;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.Pane;
import app.settings2.PaneList;
import app.settings2.PanelEntry;
import app.ui.BaseNavigationFragment;
import app.ui.DispatchRunnable;
import app.ui.MediaExtractorsFactory;
import app.ui.WebPageFragment;
import app.util3.StringUtils;
import app.util3.Translator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutTabsFragment extends BaseReaderFragment {

    /**
     * Set in onAttach from the host activity; applyLayoutChange casts it to BaseReaderActivity2.
     */
    public LayoutListener listener = null;

    public LayoutPagerAdapter pagerAdapter;
    /**
     * Pane mode of the page shown when the view was created; compared with the current page to
     * detect a mode change.
     */
    public PaneMode selectedMode;
    public BookModel bookCollection;

    public PaneMode layoutMode;
    public ViewPager viewPager;

    @Override
    public final int getFragmentType() {
        return 52;
    }

    @Override
    public final void onBarStyleApplied() {
        View view = getView();
        if (view != null) {
            String key = "background-color";
            String style = getConfig().getStyleValue("ui.dialog", key);
            view.setBackgroundColor(Color.parseColor(style));
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            setTabIcons(tabLayout);
            Button button = (Button) view.findViewById(R.id.bible_button);
            // The button is restyled only when it is shown, that is, when the cache host is set
            // and the "add-bibles-in-app" setting is on; the same test in onCreateView decides its
            // visibility.
            if (button != null
                    && StringUtils.isNotBlank((String) getBookContext().getCache().host)
                    && getBookContext().readerSettings.getSettings().getBoolean("add-bibles-in-app")) {
                String str = "ui.layout-button";
                BaseNavigationFragment.applyTextStyle(getBookContext(), button, str, getTypeface(getBookContext(), str));
                Drawable background = button.getBackground();
                if (background instanceof GradientDrawable) {
                    // mutate() gives this button its own drawable state, so the corner radius does
                    // not change other views that share the same background.
                    GradientDrawable drawable = (GradientDrawable) background.mutate();
                    int px = dpToPx(12);
                    float radius = (float) px;
                    drawable.setCornerRadius(radius);
                }
            }
        }
        // Each page fragment already created gets the new bar style too; pages not yet created are
        // skipped.
        LayoutPagerAdapter fragment = pagerAdapter;
        if (fragment != null) {
            WebPageFragment pageFragment = fragment.singlePaneFragment;
            if (pageFragment != null) {
                pageFragment.onBarStyleApplied();
            }
            pageFragment = fragment.twoPaneFragment;
            if (pageFragment != null) {
                pageFragment.onBarStyleApplied();
            }
            pageFragment = fragment.verseByVerseFragment;
            if (pageFragment != null) {
                pageFragment.onBarStyleApplied();
            }
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs_layout, container, false);
        MediaExtractorsFactory factory = new MediaExtractorsFactory(4);
        ViewCompat.setOnApplyWindowInsetsListener(view, factory);
        viewPager = (ViewPager) view.findViewById(R.id.pager_tab);
        Button button = (Button) view.findViewById(R.id.bible_button);
        if (button != null) {
            // Both conditions must hold for the button to show; otherwise it is removed from the
            // layout with GONE.
            if (StringUtils.isNotBlank((String) getBookContext().getCache().host)
                    && getBookContext().readerSettings.getSettings().getBoolean("add-bibles-in-app")) {
                button.setText(Translator.INSTANCE.translate("YouVersion_Add_Bible_Button"));
                button.setVisibility(View.VISIBLE);
                ClickForwarder forwarder = new ClickForwarder(1, this);
                button.setOnClickListener(forwarder);
                String str2 = "ui.layout-button";
                BaseNavigationFragment.applyTextStyle(getBookContext(), button, str2, getTypeface(getBookContext(), str2));
                Drawable background = button.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable drawable = (GradientDrawable) background.mutate();
                    int px = dpToPx(12);
                    float radius = (float) px;
                    drawable.setCornerRadius(radius);
                }
                button.setAllCaps(false);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Setting -1 in every index and in pageCount makes getCount compute the page positions on
        // first use, from the session set just below.
        int layout = -1;
        LayoutPagerAdapter pagerAdapter = new LayoutPagerAdapter(getChildFragmentManager());
        pagerAdapter.pageCount = layout;
        pagerAdapter.twoPaneIndex = layout;
        pagerAdapter.verseByVerseIndex = layout;
        pagerAdapter.singlePaneIndex = layout;
        this.pagerAdapter = pagerAdapter;
        ReaderSession library = getBookContext();
        pagerAdapter.session = library;
        // The adapter must be attached before setupWithViewPager so that the tab strip is created
        // from its pages.
        viewPager.setAdapter(this.pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        PaneList paneList = getBookContext().readerSettings.panelModes;
        // Counts the visible panes; with exactly one, the tab strip is hidden because there is
        // nothing to switch between.
        int visibleCount = 0;
        int size = paneList.size();
        for (int i = 0; i < size; i++) {
            if (((Pane) paneList.get(i)).visible) {
                visibleCount++;
            }
        }
        if (visibleCount == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            setTabIcons(tabLayout);
            int height = 4;
            int heightPx = dpToPx(height);
            tabLayout.setSelectedTabIndicatorHeight(heightPx);
        }
        PaneMode paneMode = getConfig().paneMode;
        // Opens on the configured mode's page. selectedMode is then taken from the page actually
        // shown, falling back to the configured mode only when the adapter or pager is missing.
        int position = this.pagerAdapter.getPositionForLayout(paneMode);
        viewPager.setCurrentItem(position);
        PaneMode layout2 = getConfig().paneMode;
        LayoutPagerAdapter pagerAdapter3 = this.pagerAdapter;
        if (pagerAdapter3 != null) {
            ViewPager pager = viewPager;
            if (pager != null) {
                int currentItem = pager.getCurrentItem();
                PaneMode paneMode2 = pagerAdapter3.getLayoutForPosition(currentItem);
                layout2 = paneMode2;
            }
        }
        selectedMode = layout2;
        // The page-change listener and the runnable posted to the pager both receive this
        // fragment; the posted runnable runs later, not before onCreateView returns.
        PageChangeListener listener = new PageChangeListener(this);
        viewPager.addOnPageChangeListener(listener);
        if (viewPager != null) {
            DispatchRunnable r5 = new DispatchRunnable(8, this);
            viewPager.post(r5);
        }
        // Color.parseColor throws IllegalArgumentException if the style value is not a valid color
        // string.
        view.setBackgroundColor(Color.parseColor(getConfig().getStyleValue("ui.dialog", "background-color")));
        return view;
    }

    /**
     * The host activity must implement LayoutListener. A non-Activity context leaves
     * listener null.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.listener = (LayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnLayoutListener"));
            }
        }
    }

    /**
     * Reads pagerAdapter without a null check, so it can be used only after onCreateView has built
     * the adapter. Positions come from the adapter, so hidden modes (-1) get no icon; each visible
     * tab gets its mode's normal icon, or the inverse icon in the night theme.
     */
    public final void setTabIcons(TabLayout tabLayout) {
        TabLayout.Tab tab;
        if (tabLayout != null) {
            int indicatorColor = getThemeColor(0, "ui.layouts.tabs", "background-color");
            tabLayout.setBackgroundColor(indicatorColor);
            int indicatorColor2 = getThemeColor(0, "ui.layouts.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(indicatorColor2);
            boolean night = getConfig().isNightTheme();
            LayoutPagerAdapter pagerAdapter = this.pagerAdapter;
            PaneMode paneMode = PaneMode.SINGLE_PANE;
            int position = pagerAdapter.getPositionForLayout(paneMode);
            if (position >= 0) {
                int icon = night ? R.drawable.ic_single_pane_blank_inverse : R.drawable.ic_single_pane_blank;
                tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    tab.setIcon(icon);
                }
            }
            PaneMode paneMode2 = PaneMode.TWO_PANE;
            position = pagerAdapter.getPositionForLayout(paneMode2);
            if (position >= 0) {
                int icon = night ? R.drawable.ic_two_pane_blank_inverse : R.drawable.ic_two_pane_blank;
                tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    tab.setIcon(icon);
                }
            }
            paneMode2 = PaneMode.VERSE_BY_VERSE;
            position = pagerAdapter.getPositionForLayout(paneMode2);
            if (position >= 0) {
                int icon = night ? R.drawable.ic_verse_by_verse_blank_inverse : R.drawable.ic_verse_by_verse_blank;
                tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    tab.setIcon(icon);
                }
            }
        }
    }

    /**
     * Returns true when there is something to apply: the current page's mode differs from
     * selectedMode, or the mode is the same and a created page fragment reports hasChanged.
     * Returns false when the adapter or pager is missing. Example: opening on TWO_PANE and swiping
     * to VERSE_BY_VERSE gives true without asking the pages.
     */
    public final boolean isCurrentPageSelected() {
        LayoutPagerAdapter pagerAdapter = this.pagerAdapter;
        if (pagerAdapter != null) {
            ViewPager pager = viewPager;
            if (pager != null) {
                int currentItem = pager.getCurrentItem();
                PaneMode paneMode = pagerAdapter.getLayoutForPosition(currentItem);
                PaneMode selectedMode = this.selectedMode;
                if (paneMode == selectedMode) {
                    boolean changed = false;
                    BaseLayoutFragment pageFragment2 = pagerAdapter.singlePaneFragment;
                    if (pageFragment2 != null) {
                        changed = pageFragment2.hasChanged();
                    }
                    // The checks stop at the first page that reports a change.
                    if (!changed) {
                        pageFragment2 = pagerAdapter.twoPaneFragment;
                        if (pageFragment2 != null) {
                            changed = pageFragment2.hasChanged();
                        }
                    }
                    if (!changed) {
                        pageFragment2 = pagerAdapter.verseByVerseFragment;
                        if (pageFragment2 != null) {
                            changed = pageFragment2.hasChanged();
                        }
                    }
                    if (changed) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public final void applyLayoutChange() {
        PaneMode paneMode = getConfig().paneMode;
        PaneList paneList = getConfig().panelModes;
        // Snapshot of the pane settings, compared after the pages have saved their slots
        PaneList list2 = new PaneList();
        list2.book = paneList.book;
        Iterator it = paneList.iterator();
        while (it.hasNext()) {
            Pane pane = (Pane) it.next();
            // Each pane is copied entry by entry into new item and setting lists, so the saves
            // below write to the configured panes and not to this snapshot.
            Pane paneList2 = new Pane();
            paneList2.visible = true;
            paneList2.book = pane.book;
            ContentsRegistry registry = new ContentsRegistry(4);
            paneList2.items = registry;
            SettingsList settings2 = new SettingsList();
            paneList2.settings = settings2;
            Iterator it2 = pane.items.iterator();
            while (it2.hasNext()) {
                PanelEntry entry = (PanelEntry) it2.next();
                paneList2.items.addEntry(entry.panel, entry.name);
            }
            Iterator it3 = pane.settings.iterator();
            while (it3.hasNext()) {
                SettingEntry entry = (SettingEntry) it3.next();
                paneList2.settings.addEntry(entry.key, entry.value);
            }
            list2.add(paneList2);
        }
        // The mode of the page on screen becomes the configured mode before the pages save their
        // slots.
        int currentItem2 = viewPager.getCurrentItem();
        PaneMode paneMode3 = this.pagerAdapter.getLayoutForPosition(currentItem2);
        getConfig().paneMode = paneMode3;
        LayoutPagerAdapter fragment = this.pagerAdapter;
        SinglePaneLayout singlePaneFragment = fragment.singlePaneFragment;
        // Each created page writes its slot choices back; pages never created save nothing.
        if (singlePaneFragment != null) {
            singlePaneFragment.saveSlots();
        }
        TwoPaneLayout f6 = fragment.twoPaneFragment;
        if (f6 != null) {
            f6.saveSlots();
        }
        InterlinearLayout fragment4 = fragment.verseByVerseFragment;
        if (fragment4 != null) {
            fragment4.saveSlots();
        }
        boolean equals = list2.equals(getConfig().panelModes);
        // A change is either a different pane mode or pane settings that no longer equal the
        // snapshot.
        boolean changed = paneMode3 != paneMode || !equals;
        BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
        // If nothing changed and a book is already being viewed, the activity just goes back
        // without reloading.
        if (!changed && activity.getBookViewer() != null) {
            activity.goBack();
            return;
        }
        // Reloads the current layout in the session state, then opens the book of each panel
        // through the controller.
        activity.getState().reloadCurrentLayout();
        ArrayList panels = (ArrayList) activity.getState().getPanels();
        int panelCount = panels.size();
        for (int i = 0; i < panelCount; i++) {
            BookModel book = (BookModel) panels.get(i);
            activity.getController().openBook(book);
        }
        if (activity.getBookViewer() != null) {
            BookDocument select = activity.getState().currentChapter;
            if (select != null) {
                // Uses the first panel's book, so at least one panel must exist at this point.
                BookModel panelBook = (BookModel) ((ArrayList) activity.getState().getPanels()).get(0);
                String pageLabel = select.pageLabel;
                // Section choice, in order: the section with the current chapter's page label;
                // else, for a canonical label, the first canonical section; else the book's first
                // section. Example: a canonical label missing from the new first book lands on
                // that book's first canonical section.
                BookDocument selection = panelBook.sections.findNamed(pageLabel);
                if (selection == null) {
                    if (BibleBooks.isCanonical(pageLabel)) {
                        ArrayList sections = panelBook.sections;
                        int sectionCount = sections.size();
                        for (int i = 0; i < sectionCount; i++) {
                            BookDocument candidate = (BookDocument) sections.get(i);
                            if (BibleBooks.isCanonical(candidate.pageLabel)) {
                                selection = candidate;
                                break;
                            }
                        }
                    }
                    if (selection == null) {
                        selection = panelBook.firstSection();
                    }
                }
                activity.getState().setCurrentChapter(selection);
                activity.setSelectedBook(selection);
                Section position = activity.getState().currentPosition;
                // The level comes from the current position, else from the section's first page,
                // else 0.
                int level;
                if (position != null) {
                    level = position.level;
                } else {
                    Section firstPage = selection.firstPage();
                    level = firstPage != null ? firstPage.level : 0;
                }
                // Keep the current page only if the selected section still shows it
                boolean found = false;
                List pages = selection.getVisiblePages();
                if (pages != null) {
                    ArrayList pageList = (ArrayList) pages;
                    int pageCount = pageList.size();
                    for (int i = 0; i < pageCount; i++) {
                        if (((Section) pageList.get(i)).level == level) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Section firstPage = selection.firstPage();
                    level = firstPage != null ? firstPage.level : 0;
                }
                activity.showPage(panelBook, selection, level, "", false);
            }
            return;
        }
        // Without a book viewer, the current fragment is replaced. Contents open when the session
        // has chapter content; otherwise the songs or book viewer opens. A page refresh follows
        // either way.
        activity.removeCurrentFragment();
        ReaderSession currentFragment = activity.getState();
        if (currentFragment != null && currentFragment.hasChapterContent()) {
            activity.openContents();
        } else {
            activity.openSongsOrBookViewer();
        }
        activity.onPageRefresh();
    }
}
