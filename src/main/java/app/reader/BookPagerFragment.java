/*
 * Shows one book section as scrollable tabs in a ViewPager, with a search box above them. onAttach
 * keeps the host activity as the listener. onCreateView finds the section named by the "book-id"
 * argument, loads its content if it is empty, builds the tabs and adapter, reopens the tab saved
 * in the activity's extras, and sets up the search box. updateSearchField decides whether the
 * layout's own text box or one built in code is used, and searchText points at that box for
 * hinting and styling. onResume rebuilds the box only when hasSelectedKb no longer matches the box
 * in use. onBarStyleApplied recolors the fragment, tabs, search box and each tab's fragment.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.R;

import app.css.CssRule;
import app.feed.LanguageListLoader;
import app.main.BaseReaderActivity2;
import app.network.AppUtils;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.ui2.SongListPagerAdapter;
import app.ui4.FontUtils;
import app.util3.StringUtils;
import app.util3.Translator;

public class BookPagerFragment extends BaseReaderFragment {

    /**
     * Section shown by this fragment, found by name in the first-panel book. It is null when there
     * is no first-panel book or no section matches. applySearchStyle also uses it to merge styles.
     */
    public BookDocument book;
    public ViewPager viewPager;
    /**
     * Host activity, cast in onAttach. It stays null when the attach context is not an Activity.
     */
    public TextSizeListener pageLoadedListener = null;
    /**
     * The search box in use, which is either the layout's txtSearch or searchEditText. It is null
     * until updateSearchField first runs.
     */
    public EditText searchText;
    public SongListPagerAdapter pagerAdapter;
    /**
     * Box created in code while hasSelectedKb is true, and null otherwise. onResume compares
     * whether it is null against hasSelectedKb to decide whether a switch is needed.
     */
    public AppCompatEditText searchEditText = null;
    /**
     * Set once the watcher and action listener are on the layout's box, so that repeated switches
     * back to it don't stack duplicate listeners.
     */
    public boolean listenersAttached = false;
    public LanguageListLoader searchHelper = null;

    /**
     * Can run many times on the same view. It captures the typed text first, switches boxes, then
     * restores that text. For example, "love" typed in the plain box reappears in the created box
     * after hasSelectedKb turns true.
     */
    public void updateSearchField(final View rootView) {
        final EditText plainSearchText = rootView.findViewById(R.id.txtSearch);
        final LinearLayout container = rootView.findViewById(R.id.toolbar);

        // Keep the current search text so it survives switching text boxes.
        final String search;
        // On the first call no box exists yet, so the carried-over text starts empty.
        if (searchText != null) {
            search = searchText.getText().toString();
        } else {
            search = "";
        }

        if (hasSelectedKb()) {
            // Get rid of normal text box.
            if (searchEditText == null) {
                plainSearchText.setVisibility(View.GONE);

                getPreferenceManager();
                final Context context = this.getActivity();
                searchEditText = new AppCompatEditText(context);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // 8 dp left and right, 4 dp top and no bottom margin.
                params.setMargins(dpToPx(8), dpToPx(4), dpToPx(8), 0);
                searchEditText.setLayoutParams(params);

                searchEditText.setMaxLines(1);
                // Index 0 puts the created box ahead of the toolbar's existing children.
                container.addView(searchEditText, 0);
                searchEditText.setOnTouchListener(new ImageTouchListener(this, searchEditText));

                searchEditText.addTextChangedListener(new SearchTextWatcher(this, searchEditText));
                searchEditText.setOnEditorActionListener(new SearchActionListener(this, searchEditText));
            }

            // Must point at the new box before selectMatchingKb and the text sync below run.
            searchText = searchEditText;

            getPreferenceManager();
            selectMatchingKb();
        } else {
            // Remove our created text box.
            final AppCompatEditText oldSearchEditText = searchEditText;
            if (oldSearchEditText != null) {
                // Removed and nulled so that a later switch builds a fresh box and onResume sees
                // no created box.
                container.removeView(oldSearchEditText);
                searchEditText = null;
            }

            // Use original text box.
            if (!listenersAttached) {
                // Attached at most once per fragment; afterwards switching back only changes
                // visibility.
                plainSearchText.addTextChangedListener(new SearchTextWatcher(this, plainSearchText));
                plainSearchText.setOnEditorActionListener(new SearchActionListener(this, plainSearchText));
                listenersAttached = true;
            }
            plainSearchText.setVisibility(View.VISIBLE);
            searchText = plainSearchText;
        }

        // Keep in sync.
        if (!search.equals(searchText.getText().toString())) {
            // Compared first so an unchanged value is not set again. setText would notify the
            // TextWatchers just attached.
            searchText.setText(search);
        }

        // The hint is re-translated on each call, so it follows the current translation.
        final String translatedBookText = Translator.INSTANCE.translate("Search_Text_Hint");
        searchText.setHint(translatedBookText);
        applySearchStyle();
    }

    public void applySearchStyle() {
        // Does nothing before a search box exists. Otherwise it merges the "ui.search.entry-text"
        // rule for the first-panel book and this section, and applies the resulting typeface.
        if (this.searchText != null) {
            final BookModel currentBook = this.getBookContext().getFirstPanelBook();
            final CssRule searchRule = this.getConfig().mergeStyles("ui.search.entry-text", currentBook, this.book);
            FontUtils.INSTANCE.applyTypeface(this.getBookContext(), this.searchText, searchRule, this.getActivity());
        }
    }

    public void styleTabs(final TabLayout tabLayout) {
        // A null tab layout is ignored, so callers may pass the result of findViewById unchecked.
        if (tabLayout != null) {

            // Sets background color of tabs.
            final int backgroundColor = AppUtils.parseColorOrDefault(Color.BLACK, this.getConfig().getStyleValue("ui.selector.tabs", "background-color"));
            tabLayout.setBackgroundColor(backgroundColor);

            // Sets colors of tabs.
            final int primaryColor = AppUtils.parseColorOrDefault(Color.WHITE, this.getConfig().getStyleValue("ui.selector.tabs", "color"));
            final int secondaryColor = Color.LTGRAY;
            tabLayout.setTabTextColors(secondaryColor, primaryColor);
            tabLayout.setSelectedTabIndicatorColor(primaryColor);
        }
    }

    @Override
    public void onBarStyleApplied() {
        // The configured background color is applied to the root view and the pager, and each is
        // skipped if it is not present.
        final String colorstyle = this.getConfig().getBackgroundColor();
        final int newBackgroundColor = Color.parseColor(colorstyle);

        final View view = this.getView();
        if (view != null) {
            view.setBackgroundColor(newBackgroundColor);
        }
        if (this.viewPager != null) {
            this.viewPager.setBackgroundColor(newBackgroundColor);
        }

        final View rootView = this.getView();
        // The view is fetched again so a null root yields a null tab layout, which styleTabs
        // tolerates.
        final TabLayout tabLayout = rootView != null ? rootView.findViewById(R.id.tabs) : null;
        styleTabs(tabLayout);

        this.applySearchStyle();

        if (this.pagerAdapter != null && this.viewPager != null) {
            // Asks the adapter for the fragment at each position and forwards the restyle to it.
            // The cast requires every page to be a SongListFragment.
            for (int tab = 0; tab < this.pagerAdapter.getCount(); tab++) {
                final SongListFragment listFragment = (SongListFragment) this.pagerAdapter.instantiateItem(this.viewPager, tab);
                listFragment.onBarStyleApplied();
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Only Activity contexts are checked. The cast fails with a ClassCastException carrying
        // the activity's name when the interface is missing.
        if (context instanceof Activity) {
            final Activity activity = (Activity)context;

            // Verify that the host activity implements the callback interface.
            try {
                // Instantiate the TextSizeListener so we can send events to the host.
                this.pageLoadedListener = (TextSizeListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception.
                throw new ClassCastException(activity.toString() + " must implement OnPageLoadedListener");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @SuppressWarnings("NullableProblems") final ViewGroup container, final Bundle savedInstanceState) {

        // Order matters here: the section is resolved before the adapter receives it, and
        // updateSearchField runs after the tabs are styled.
        final View rootView = inflater.inflate(R.layout.lib_fragment_song_list, container, false);
        this.setupInsetsListener(rootView);
        this.viewPager = rootView.findViewById(R.id.pager);

        // Set up fragment pager page (i.e. tab) list pagerAdapter.
        final String bookId = this.getArguments().getString("book-id");
        final BookDocument options;

        final BookModel currentBook = this.getBookContext().getFirstPanelBook();
        if (currentBook != null) {
            options = currentBook.sections.findNamed(bookId);

            // Loading is triggered only for a section that was found but has no content yet.
            if (options != null && !options.hasAnyContent()) {
                this.getPageCache().loadBookIfNeeded(currentBook, options);
            }
        } else {
            options = null;
        }

        this.book = options;

        // Set up view pager tabs.
        final TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        if (tabLayout != null) {
            // Scrollable mode lets many sections fit as tabs wider than the screen.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            styleTabs(tabLayout);
        }
        updateSearchField(rootView);
        this.pagerAdapter = new SongListPagerAdapter(this.getChildFragmentManager());
        // The adapter needs appState and book set before setAdapter, since the pager may request
        // pages immediately.
        this.pagerAdapter.appState = this.getBookContext();
        this.pagerAdapter.book = options;
        this.viewPager.setAdapter(this.pagerAdapter);

        // Restore the last selected tab for this book.
        final BaseReaderActivity2 activity = this.getActivity() instanceof BaseReaderActivity2 ? (BaseReaderActivity2)this.getActivity() : null;
        if (activity != null) {
            final int startingPage;

            // With a book ID, use its saved tab position. Otherwise, use the first tab.
            if (StringUtils.isNotBlank(bookId)) {
                // The extras are keyed by book ID and hold an Integer. For example, extras
                // {"john": 3} opens tab 3, and a missing key opens tab 0.
                final Integer extraStartingPage = (Integer) activity.extras.get(bookId);
                startingPage = extraStartingPage != null ? extraStartingPage : 0;
            } else {
                startingPage = 0;
            }

            // The false argument jumps straight to the page without a smooth scroll.
            this.viewPager.setCurrentItem(startingPage, false);
        }
        // Linked after the adapter is set so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(this.viewPager);

        // Receives the possibly null activity and the book ID along with each page change.
        this.viewPager.addOnPageChangeListener(new PagePositionListener(activity, bookId));

        // Initializes our menu.
        if (this.pageLoadedListener != null) {
            ((BaseReaderActivity2) this.pageLoadedListener).updateMenuState();
        }
        return rootView;
    }

    @Override
    public int getExtraBottomPadding() {
        // Fixed extra bottom padding for this screen, overriding the base value.
        return 53;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add or remove our search box as needed.
        final boolean needsCreatedTextBox = this.hasSelectedKb();
        final View rootView = this.getView();
        // && binds tighter than ||. The field is rebuilt only when a created box is needed but
        // missing, or one exists but is no longer needed.
        if (rootView != null && (needsCreatedTextBox && this.searchEditText == null || !needsCreatedTextBox && this.searchEditText != null)) {
            this.updateSearchField(rootView);
        }
    }
}
