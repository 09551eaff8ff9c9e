/*
 * Fragment with two panes in a ViewSwitcher: an input pane with the search entry, button and match
 * options, and a results pane that shows progress and then matches, either in a ListView or in a
 * rendered web page. createQuery turns the inputs into a regex query. runSearch stores that query
 * in the reader state, switches panes, builds the results view and submits a background
 * SearchTaskRunnable. Which pane appears on creation depends on whether the book context already
 * holds results, and onResume and onStart touch the input only while it holds none.
 * onBarStyleApplied restyles whichever views exist and is called again after each pane is set up.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.arcade.GameTask;
import app.captions.LanguageList;
import app.captions.SettingsList;
import app.captions.ViewConfig;
import app.css.CssRule;
import app.feed.CallbackAdapter;
import app.html.SearchResultRenderer;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.main.ItemClickListener;
import app.network.AppUtils;
import app.fonts.FeatureFlags;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ReferenceWithText;
import app.reader2.ScriptureReference;
import app.settings2.ViewerSettings;
import app.ui.BaseNavigationFragment;
import app.ui.MediaExtractorsFactory;
import app.ui.WebActionHandler;
import app.ui2.SearchResultAdapter;
import app.ui4.FontUtils;
import app.util3.StringUtils;
import app.util3.Translator;

public class SearchFragment extends BaseReaderFragment {
    public View rootView;
    public EditText searchEntry;
    public ViewSwitcher switcher;
    public TextView searchButton;
    public CheckBox wholeWordsCheck;
    public CheckBox accentsCheck;
    public LinearLayout inputButtons;
    /**
     * Entry built in code when hasSelectedKb() is true. It is non-null exactly while it replaces
     * the layout's entry, and onResume uses that to detect a change of choice.
     */
    public AppCompatEditText dynamicEntry;
    public CustomisedWebView webView;
    public SearchListener listener;
    public TextView countText;
    public ListView resultsList;
    public Typeface entryTypeface;
    public Typeface infoTypeface;
    /**
     * Current background search. onResultSelected sets its worker's cancel flag when a result is
     * opened.
     */
    public SearchHost searchTask;
    public SearchResultAdapter resultsAdapter;
    public SearchResultRenderer htmlBuilder;
    public View insetView;
    public TextView cancelButton;
    public View searchingView;
    public ProgressBar progressBar;
    public TextView progressLabel;
    public TextView infoLabel;
    /**
     * Initial check states, read from the search-*-default settings in initViews.
     */
    public boolean wholeWords;
    public boolean accents;

    public SearchFragment() {
        // inputButtons stays null unless initViews finds it under the search-input-buttons
        // setting.
        this.inputButtons = null;
        this.searchTask = null;
    }
    /**
     * Builds the query from the entry and check boxes. The trimmed term goes into the pattern as
     * literal text.
     */
    public static ViewConfig createQuery(SearchFragment fragment) {
        String before;
        String after;
        ViewConfig query = new ViewConfig();
        query.enabled = true;
        query.visible = false;
        // sortOrder starts at 0. setupResultsView later formats it into the found-count message.
        query.sortOrder = 0;
        query.title = fragment.searchEntry.getText().toString().trim();
        // Whole-word matching wraps the term in boundary groups
        if (fragment.wholeWordsCheck.isChecked()) {
            before = "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(";
            after = ")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)";
        } else {
            before = "(";
            after = ")";
        }
        // Example: the entry "  love " with whole words off gives the title "love" and the url
        // (\Qlove\E). With whole words on, the term sits in the second group, between a start,
        // space, punctuation, quote-mark or zero-width group and a matching end group.
        query.url = before + Pattern.quote(query.title) + after;
        // enabled and visible, first set above, end up carrying the whole-words and accents
        // choices.
        query.enabled = fragment.wholeWordsCheck.isChecked();
        query.visible = fragment.accentsCheck.isChecked();
        query.priority = 66;
        return query;
    }
    /**
     * Hides the keyboard in every case but does nothing else when the trimmed term is blank.
     */
    public static void runSearch(SearchFragment fragment, ViewConfig query) {
        fragment.hideKeyboard(fragment.searchEntry);
        if (StringUtils.isNotBlank(query.title)) {
            // The query is stored and the previous results are replaced by a new empty list before
            // the results pane is shown and built.
            fragment.readerState.pendingSelection = query;
            fragment.readerState.bookmarks = new ArrayList<>();
            fragment.switcher.showNext();
            fragment.setupResultsView();
            // The new task is wired with the application context, book context, adapter, listener
            // and both labels before submission. The listener must also be a BaseReaderActivity2,
            // or the cast below throws.
            fragment.searchTask = new SearchHost();
            SearchHost task2 = fragment.searchTask;
            task2.appContext = fragment.getActivity().getApplicationContext();
            task2.readerState = fragment.getBookContext();
            task2.worker.document = task2.readerState;
            task2.resultsAdapter = fragment.resultsAdapter;
            task2.listener = fragment.listener;
            task2.infoLabel = fragment.infoLabel;
            task2.countText = fragment.countText;
            BaseReaderActivity2 activity2 = (BaseReaderActivity2) fragment.listener;
            // The current page is set before the refresh, so the refresh sees it.
            activity2.currentPage = 2;
            activity2.onPageRefresh();
            SearchHost task3 = fragment.searchTask;
            task3.getClass();
            // Submitting last means the worker starts only after every field above is set. Code 0
            // runs the search on the executor, not on the calling thread.
            task3.future = SearchHost.executor.submit(new SearchTaskRunnable(task3, 0));
        }
    }
    /**
     * True when the first panel book's default style is right to left. Callers then pad labels
     * with spaces and set the entry's text direction.
     */
    @Override
    public final boolean useCompactSearch() { return this.readerState.getFirstPanelBook().defaultStyle.isRightToLeft(); }
    /**
     * Inserts the given text at the entry's cursor instead of replacing its contents.
     */
    @Override
    public final void onSearchTextChanged(String text) { BaseReaderFragment.insertTextAtCursor(text, this.searchEntry); }
    /**
     * Chooses between the layout's entry and one built in code, depending on hasSelectedKb(), then
     * sets the hint, search action and paste callbacks on whichever is current. On repeat calls an
     * existing built entry is reused, and switching back removes it and shows the layout entry
     * again.
     */
    public final void setupSearchEntry() {
        LinearLayout container;
        EditText fallback = this.rootView.findViewById(R.id.searchEntry);
        container = this.rootView.findViewById(R.id.searchInputContainer);
        LinearLayout linearLayout = container;
        if (hasSelectedKb()) {
            if (this.dynamicEntry == null) {
                fallback.setVisibility(View.GONE);
                CallbackAdapter managerFactory = this.getPreferenceManager();
                FragmentActivity activity = this.getActivity();
                managerFactory.getClass();
                this.searchEntry = this.dynamicEntry = new AppCompatEditText(activity);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The margins are 8 dp at the sides,
                // 16 dp on top and none below.
                LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(-1, -2);
                entryParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
                this.searchEntry.setLayoutParams(entryParams);
                // Index 0 places the built entry first in the container, ahead of the hidden
                // layout entry.
                linearLayout.addView(this.searchEntry, 0);
                this.searchEntry.setOnTouchListener(new MultiTouchListener(3, this));
            }
            this.selectMatchingKb();
            this.getPreferenceManager().getClass();
        } else {
            if (this.dynamicEntry != null) {
                linearLayout.removeView(this.dynamicEntry);
                this.dynamicEntry = null;
            }
            fallback.setVisibility(View.VISIBLE);
            this.searchEntry = fallback;
        }
        String hint = Translator.INSTANCE.translate("Search_Text_Hint");
        if (this.useCompactSearch()) {
            hint = " " + hint;
            // 2 is View.TEXT_DIRECTION_ANY_RTL, so the entry runs right to left once it holds any
            // right-to-left character.
            this.searchEntry.setTextDirection(2);
        }
        this.searchEntry.setHint(hint);
        this.searchEntry.setOnEditorActionListener(new SearchEditorListener(this));
        // One callback instance serves the selection menu and, from API 26, the insertion menu as
        // well.
        PasteActionCallback callback = new PasteActionCallback(this);
        this.searchEntry.setCustomSelectionActionModeCallback(callback);
        if (Build.VERSION.SDK_INT >= 26) {
            this.searchEntry.setCustomInsertionActionModeCallback(callback);
        }
    }
    /**
     * Passes the main container's current padding to a PaddingInsetsListener and requests an
     * insets pass so it applies at once. Nothing happens if the layout has no mainContainer.
     */
    public final void applyWindowInsets() {
        View main = this.rootView.findViewById(R.id.mainContainer);
        if (main != null) {
            // Padding is read before the listener is installed, so the values handed over are the
            // layout's own padding.
            int paddingStart = main.getPaddingLeft();
            int paddingTop = main.getPaddingTop();
            int paddingEnd = main.getPaddingRight();
            int paddingBottom = main.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(main, new PaddingInsetsListener(paddingStart, paddingTop, paddingEnd, paddingBottom, 0));
            ViewCompat.requestApplyInsets(main);
        }
    }
    /**
     * Restyles every search view that exists so far. Each view is null-checked because initViews
     * calls this before the results pane views are looked up, and setupResultsView calls it again
     * afterwards.
     */
    @Override
    public final void onBarStyleApplied() {
        if (this.searchEntry != null) {
            CssRule rule = this.getConfig().mergeStyles("ui.search.entry-text", this.readerState.getFirstPanelBook(), null);
            FontUtils.INSTANCE.applyTypeface(this.readerState, this.searchEntry, rule, this.getActivity());
        }
        if (this.searchButton != null) {
            Typeface typeface = this.getTypeface(this.getBookContext(), "ui.search.button");
            BaseNavigationFragment.applyTextStyle(this.getBookContext(), this.searchButton, "ui.search.button", typeface);
            if (this.searchButton != null) {
                View btn = this.searchButton;
                Drawable background = btn.getBackground();
                if (background instanceof GradientDrawable) {
                    // mutate() gives this button its own drawable state, so the 8 dp corner radius
                    // does not change other views that share the same background.
                    GradientDrawable shape = (GradientDrawable) background.mutate();
                    int rPx = dpToPx(8);
                    shape.setCornerRadius(rPx);
                }
            }
        }
        this.refreshSearchButtons();
        if (this.progressLabel != null) {
            Typeface typeface = this.getTypeface(this.getBookContext(), "ui.search.progress-label");
            FontUtils.applySelectorStyle(this.readerState, this.progressLabel, "ui.search.progress-label", typeface);
        }
        if (this.cancelButton != null) {
            Typeface typeface = this.getTypeface(this.getBookContext(), "ui.search.progress-button");
            BaseNavigationFragment.applyTextStyle(this.getBookContext(), this.cancelButton, "ui.search.progress-button", typeface);
            if (this.cancelButton != null) {
                View btn = this.cancelButton;
                Drawable background = btn.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable shape = (GradientDrawable) background.mutate();
                    int rPx = dpToPx(8);
                    shape.setCornerRadius(rPx);
                }
            }
        }
        if (this.resultsList != null) {
            int highlightColor = this.getThemeColor(0, "ui.search.result-selected", "background-color");
            StateListDrawable selector = new StateListDrawable();
            ColorDrawable pressedDrawable = new ColorDrawable(highlightColor);
            ColorDrawable defaultDrawable = new ColorDrawable(0);
            // StateListDrawable uses the first matching state set. The empty set matches any
            // state, so it must be added last as the transparent default.
            selector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            selector.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
            selector.addState(new int[]{android.R.attr.state_activated}, pressedDrawable);
            selector.addState(new int[0], defaultDrawable);
            this.resultsList.setSelector(selector);
        }
        if (this.wholeWordsCheck != null || this.accentsCheck != null) {
            Typeface checkTypeface = this.getTypeface(this.getBookContext(), "ui.search.checkbox");
            if (this.wholeWordsCheck != null) {
                FontUtils.applySelectorStyle(this.readerState, this.wholeWordsCheck, "ui.search.checkbox", checkTypeface);
            }
            if (this.accentsCheck != null) {
                FontUtils.applySelectorStyle(this.readerState, this.accentsCheck, "ui.search.checkbox", checkTypeface);
            }
        }
        // One background colour is shared by the root, the web view and the results list.
        int bg = AppUtils.parseColorOrDefault(-1, this.getConfig().getBackgroundColor());
        this.rootView.setBackgroundColor(bg);
        if (this.webView != null) {
            this.webView.setBackgroundColor(bg);
        }
        this.applyGradientBackground(this.insetView);
        if (this.resultsList != null) {
            this.resultsList.setBackgroundColor(bg);
            FontUtils.applySelectorStyle(this.readerState, this.infoLabel, "ui.search.info-panel", this.infoTypeface);
            FontUtils.applySelectorStyle(this.readerState, this.countText, "ui.search.info-panel", this.infoTypeface);
        }
    }
    /**
     * Looks up the results pane views and fills them. The results go into a ListView backed by
     * SearchResultAdapter, or into a web view showing an HTML page built from the current results
     * when the application is missing or the flag tested below is on. It then shows the found
     * count if results exist and restyles through onBarStyleApplied.
     */
    public final void setupResultsView() {
        this.infoTypeface = this.getTypeface(this.getBookContext(), "ui.search.info-panel");
        this.searchingView = this.rootView.findViewById(R.id.searchingView);
        this.progressBar = this.rootView.findViewById(R.id.progressBar);
        this.progressLabel = this.rootView.findViewById(R.id.progressLabel);
        this.progressLabel.setText(Translator.INSTANCE.translate("Search_Searching"));
        this.cancelButton = this.rootView.findViewById(R.id.btnCancel);
        this.cancelButton.setText(Translator.INSTANCE.translate("Search_Cancel_Button"));
        // The cancel button uses SearchClickListener code 1. The search button in initViews uses
        // code 0.
        this.cancelButton.setOnClickListener(new SearchClickListener(this, 1));
        this.insetView = this.rootView.findViewById(R.id.counterContainer);
        this.infoLabel = this.rootView.findViewById(R.id.infoLabel);
        this.countText = this.rootView.findViewById(R.id.countText);
        AppApplication app = this.getAppApplication();
        // Results go into a list unless the web view display is switched on
        if (app != null && !((FeatureFlags) app.appState.readerSettings.speechSettings.name).enabled) {
            this.resultsList = this.rootView.findViewById(R.id.listView);
            if (this.resultsList != null) {
                // 393216 is FOCUS_BLOCK_DESCENDANTS, so rows rather than their child views take
                // focus and item clicks reach the listener.
                this.resultsList.setDescendantFocusability(393216);
                this.resultsList.setOnItemClickListener(new ItemClickListener(1, this));
            }
            // The adapter is built once and kept across calls, bound to the book context's result
            // list as it is at that moment.
            if (this.resultsAdapter == null) {
                Context ctx = this.getActivity();
                ReaderSession bookContext = this.getBookContext();
                ArrayList<ReferenceWithText> data = this.getBookContext().bookmarks;
                this.resultsAdapter = new SearchResultAdapter(ctx, 0, data);
                this.resultsAdapter.inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                this.resultsAdapter.book = bookContext;
                this.resultsAdapter.referenceFont = FontUtils.INSTANCE.typefaceForStyleName(bookContext, ctx, "ui.search.results-reference");
                this.resultsAdapter.contextFont = FontUtils.INSTANCE.typefaceForStyleName(bookContext, ctx, "ui.search.results-context");
            }
            this.resultsList.setFastScrollEnabled(true);
            this.resultsList.setFastScrollAlwaysVisible(true);
            this.resultsList.setAdapter(this.resultsAdapter);
            ViewGroup host = this.resultsList;
            // With clip-to-padding off, rows scroll through the inset padding instead of being cut
            // off at it.
            host.setClipToPadding(false);
            ViewCompat.setOnApplyWindowInsetsListener(host, new MediaExtractorsFactory(0));
            ViewCompat.requestApplyInsets(host);
            this.applyWindowInsets();
        } else {
            this.resultsList = this.rootView.findViewById(R.id.listView);
            this.resultsList.setVisibility(View.GONE);
            // The web view is created once per view lifetime. onDestroyView destroys it and clears
            // the field, so a later call builds a new one.
            if (this.webView == null) {
                this.webView = this.createWebView(-1);
                ViewGroup host = this.rootView.findViewById(R.id.webViewContainer);
                // Width is MATCH_PARENT and height 0 with weight 2, so the container's weight
                // split decides the height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 2.0F);
                this.webView.setLayoutParams(lp);
                host.addView(this.webView, 0);
                this.webView.prepare();
                // 2 is OVER_SCROLL_NEVER.
                this.webView.setOverScrollMode(2);
                this.webView.clear();
                BookModel firstBook = this.readerState.getFirstPanelBook();
                // disableLongPress() is called unless the first panel book enables bc-allow-long-press-select. A
                // null first book counts as not enabled.
                if (firstBook == null || !firstBook.features.getBoolean("bc-allow-long-press-select")) {
                    this.webView.disableLongPress();
                }
                WebActionHandler jsHandler = new WebActionHandler(7, this);
                this.webView.setActionHandler(jsHandler);
            }
            int bg = AppUtils.parseColorOrDefault(-1, this.getConfig().getBackgroundColor());
            this.rootView.setBackgroundColor(bg);
            if (this.webView != null) {
                this.webView.setBackgroundColor(bg);
            }
            if (this.webView != null) {
                // The renderer is built once and reused, and resetState() is called before each
                // page is written.
                if (this.htmlBuilder == null) {
                    DataManager mainWorker = this.getPageCache();
                    mainWorker.getClass();
                    this.htmlBuilder = new SearchResultRenderer(mainWorker.getLibrary());
                    mainWorker.setAssetBaseUrl(this.htmlBuilder);
                }
                SearchResultRenderer renderer = this.htmlBuilder;
                BookModel firstBook = this.readerState.getFirstPanelBook();
                renderer.resetState();
                renderer.initStyles();
                renderer.begin();
                renderer.openHead();
                renderer.openStyle();
                ReaderSession session = renderer.session;
                renderer.writeFontFaces(session.readerSettings.speechSettings, "", renderer.output);
                LanguageList langMgr = session.readerSettings.fontRegistry;
                String currentTheme = session.readerSettings.getPresetName();
                // readerMode is 2 when the renderer format is 3 and 1 otherwise. It is passed to
                // every rule render below.
                int readerMode = renderer.format == 3 ? 2 : 1;
                Iterator<CssRule> cssIterator = session.readerSettings.styleSheet.iterator();
                while (cssIterator.hasNext()) {
                    CssRule rule = cssIterator.next();
                    // Only rules with a non-blank selector that are not UI rules reach the page's
                    // stylesheet.
                    if (!StringUtils.isBlank(rule.selector) && !rule.isUi()) {
                        String translated = rule.render(langMgr, currentTheme, readerMode, renderer.clearScratch());
                        renderer.writeLine(translated);
                    }
                }
                renderer.writeLine("a.search-result-link { text-decoration: none; color: inherit; }");
                renderer.writeLine("");
                Iterator<BookModel> bookIterator = session.books.iterator();
                while (bookIterator.hasNext()) {
                    BookModel book = bookIterator.next();
                    ViewerSettings styles = book.defaultStyle;
                    renderer.addStyleRule("div.search-result-reference", langMgr, currentTheme, book, null, styles);
                    renderer.addStyleRule("div.search-result-context", langMgr, currentTheme, book, null, styles);
                    for (BookDocument doc : (ArrayList<BookDocument>) book.sections) {
                        ViewerSettings docStyles = doc.flags;
                        // Section rules are added only for sections whose flags are not enabled.
                        // They come after the book-wide rules for the same two selectors.
                        if (!docStyles.enabled) {
                            renderer.addStyleRule("div.search-result-reference", langMgr, currentTheme, book, doc, docStyles);
                            renderer.addStyleRule("div.search-result-context", langMgr, currentTheme, book, doc, docStyles);
                        }
                    }
                }
                renderer.closeStyle();
                renderer.closeHead();
                renderer.openBody("search-results");
                int index = 0;
                Iterator<ReferenceWithText> resultIterator = session.bookmarks.iterator();
                while (resultIterator.hasNext()) {
                    ReferenceWithText ref = resultIterator.next();
                    // index counts from 0 in result order and is passed to each rendered entry.
                    renderer.writeLine(renderer.renderSearchResult(ref, firstBook, index++));
                }
                renderer.writeLine("");
                // The page defines addSearchResult, so script can append further results as HTML
                // strings after the page has loaded.
                renderer.writeLine("<script>");
                renderer.writeLine("function addSearchResult(element) {");
                renderer.writeLine("    var div = document.createElement('div');");
                renderer.writeLine("    div.innerHTML = element;");
                renderer.writeLine("    document.body.appendChild(div);");
                renderer.writeLine("}");
                renderer.writeLine("</script>");
                renderer.closeBody();
                renderer.closeHtml();
                String html = renderer.output.toString();
                this.webView.loadHtml(html);
            }
            this.applyWindowInsets();
        }
        // With results present, the count comes from the pending query's sortOrder, so a sortOrder
        // of 12 is formatted into the Search_Number_Found text. The progress view is hidden as
        // well.
        if (this.getBookContext().hasBookmarks()) {
            String foundText = StringUtils.safeFormat(null, Translator.INSTANCE.translate("Search_Number_Found"), this.getBookContext().pendingSelection.sortOrder);
            this.countText.setText(foundText);
            if (this.searchingView != null) {
                this.searchingView.setVisibility(View.GONE);
            }
        }
        // Called last so the views found above receive their styles.
        this.onBarStyleApplied();
    }
    /**
     * Builds the input pane: reads the defaults, sets up the entry, labels the search button,
     * configures both check boxes and the optional button row, then applies styles.
     */
    public final void initViews() {
        SettingsList managerFactory = this.getConfig().getSettings();
        this.wholeWords = managerFactory.getBoolean("search-whole-words-default");
        this.accents = managerFactory.getBoolean("search-accents-default");
        this.entryTypeface = FontUtils.INSTANCE.typefaceForStyleName(this.getBookContext(), this.getAppApplication(), "ui.search.entry-text");
        this.setupSearchEntry();
        this.searchButton = this.rootView.findViewById(R.id.btnSearch);
        String text = Translator.INSTANCE.translate("Search");
        if (this.useCompactSearch()) {
            text = " " + text + " ";
        }
        this.searchButton.setText(text);
        this.searchButton.setOnClickListener(new SearchClickListener(this, 0));
        managerFactory = this.getConfig().getSettings();
        this.wholeWordsCheck = this.rootView.findViewById(R.id.wholeWordsCheck);
        // The default check state is set even when the box is hidden, so createQuery still reads
        // the configured default.
        this.wholeWordsCheck.setChecked(this.wholeWords);
        if (!managerFactory.getBoolean("search-whole-words-show")) {
            this.wholeWordsCheck.setVisibility(View.GONE);
        } else {
            this.wholeWordsCheck.setText(Translator.INSTANCE.translate("Search_Match_Whole_Words"));
        }
        this.accentsCheck = this.rootView.findViewById(R.id.accentsCheck);
        this.accentsCheck.setChecked(this.accents);
        if (!managerFactory.getBoolean("search-accents-show")) {
            this.accentsCheck.setVisibility(View.GONE);
        } else {
            this.accentsCheck.setText(Translator.INSTANCE.translate("Search_Match_Accents"));
        }
        // inputButtons is looked up only when search-input-buttons is on. Otherwise it is still
        // null when onStart passes it to buildSearchButtons.
        if (this.getConfig().getSettings().getBoolean("search-input-buttons")) {
            this.inputButtons = this.rootView.findViewById(R.id.activityLog);
        }
        this.onBarStyleApplied();
    }
    /**
     * Stops the background worker through its cancel flag, then opens the chosen result. position
     * indexes the activity state's result list. A non-blank prefix picks the book by name, and
     * otherwise the first panel book is used.
     */
    public final void onResultSelected(int position) {
        Log.i("Search Results", "User selected item: " + position);
        if (this.searchTask != null) {
            this.searchTask.worker.cancelled = true;
        }
        BaseReaderActivity2 activity = (BaseReaderActivity2) this.listener;
        ReferenceWithText ref = (ReferenceWithText) activity.getState().bookmarks.get(position);
        ScriptureReference ref2 = ref.reference;
        BookModel book = StringUtils.isNotBlank(ref2.prefix) ? activity.getState().findBookByName(ref2.prefix) : activity.getState().getFirstPanelBook();
        // A missing book leaves the document null, and both are passed to showPage as they are.
        BookDocument document = book != null ? book.sections.findNamed(ref2.book) : null;
        // currentPage is set before showPage, in the same order runSearch uses before
        // onPageRefresh.
        activity.currentPage = 50;
        activity.showPage(book, document, ref2.startChapter, ref2.formatVerses(), true);
    }
    @Override
    public final void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            try {
                this.listener = (SearchListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnSearchListener");
            }
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Bundle args = this.getArguments();
        String initialText = args != null ? args.getString("text") : null;
        this.rootView = inflater.inflate(R.layout.fragment_search, container, false);
        this.setupInsetsListener(this.rootView);
        this.switcher = this.rootView.findViewById(R.id.viewSwitcher);
        // Existing results with no text argument reopen straight on the results pane and skip
        // initViews, so the input views stay null. Otherwise the input pane is built and any text
        // argument is prefilled.
        if (this.getBookContext().hasBookmarks() && initialText == null) {
            this.switcher.showNext();
            this.setupResultsView();
        } else {
            this.initViews();
            if (initialText != null) {
                this.searchEntry.setText(initialText);
            }
        }
        return this.rootView;
    }
    @Override
    public final void onDestroyView() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Runs only in input mode with an entry present. The entry is rebuilt when hasSelectedKb()
        // no longer matches whether a built entry exists, for example when it returns true while
        // dynamicEntry is null.
        if (!this.getBookContext().hasBookmarks() && this.searchEntry != null) {
            boolean useDynamic = this.hasSelectedKb();
            if ((useDynamic && this.dynamicEntry == null) || (!useDynamic && this.dynamicEntry != null)) {
                this.setupSearchEntry();
            }
            this.searchEntry.setFocusableInTouchMode(true);
            this.searchEntry.requestFocus();
            // With the built entry the soft keyboard is hidden. Otherwise a GameTask with code 3
            // is posted 100 ms later.
            if (useDynamic) {
                this.hideKeyboard(this.searchEntry);
            } else {
                this.searchEntry.postDelayed(new GameTask(3, this), 100);
            }
        }
    }
    @Override
    public final void onStart() {
        super.onStart();
        // Input pane setup is skipped while results are showing, since initViews has not run in
        // that case.
        if (!this.getBookContext().hasBookmarks()) {
            this.buildSearchButtons(this.inputButtons);
            if (this.entryTypeface != null && this.searchEntry != null) {
                this.searchEntry.setTypeface(this.entryTypeface);
            }
        }
    }
    @Override
    public final int getExtraBottomPadding() { return 2; }
}
