package app.main;

import app.ui.BaseFragment;
import app.ui.BaseNavigationFragment;
import app.ui.WebActionHandler;

import app.reader.AudioPlayerFragment;
import app.reader.ResourceConfigFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.BackListener;
import app.reader.LayoutListener;
import app.reader.ContentsMenuListener;
import app.reader.ToolbarListener;
import app.reader.ThemeListener;
import app.reader.TextSizeListener;
import app.reader.BookListener;
import app.reader.NavigationListener;
import app.reader.AnnotationListener;
import app.reader.ChapterListener;
import app.reader.VerseListener;
import app.reader.ColorListener;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIManager;

import app.reader2.ScriptureReference;
import app.reader2.ReaderSession;
import app.reader2.BookModel;
import app.reader2.BookDocument;
import app.reader2.Section;

import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;

import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.AudioSettingsMenuListener;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.fonts.FeatureFlags;
import app.ui4.FontUtils;
import app.ui4.WindowInsetsPadder;
import app.settings2.ReaderSettings;
import app.settings2.FontScope;
import app.settings2.Pane;
import app.html.PaneMode;
import app.ui2.AudioSettingsMenu;
import app.ui2.BookPagerAdapter;
import app.network.AppUtils;
import app.util3.Translator;
import app.util3.StringUtils;
import app.css.CssRule;
import app.captions.ResourceList;
import app.feed.ResourceTask;
import app.popup.LabelInfo;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PopupListener;
import app.ui3.PanelListener;
import app.books.export.ExportListener;
import app.plans.PlanListener;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, ContentsMenuListener, ToolbarListener, ThemeListener, TextSizeListener, PanelListener, ExportListener,
    NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, PopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener, ColorListener, PlanListener {

  // -------------------------------------------------------------------------------------------
  // Fields and lazy accessors
  // -------------------------------------------------------------------------------------------

  public TextView titleView;
  public CustomisedWebView webView;
  public ActivityEventHandler contentsFragmentHolder;
  public View contentView;
  public TextView subtitleView;
  public TextView actionTextView;
  public boolean hasStarted = false;
  public boolean changingPage = false;
  public ChapterPopup activeSearch = null;

  /**
   * Created on first use and then reused.
   */
  public final ActivityEventHandler getNavHelper() {
    if (contentsFragmentHolder == null) {
      contentsFragmentHolder = new ActivityEventHandler(this, 7);
    }
    return contentsFragmentHolder;
  }

  /* Stops the AI manager's background threads when AI features are enabled. */
  public final void stopAiThreads() {
    ReaderSession session = getState();
    if (session != null && session.getTabState().enabled) {
      AppApplication app = (AppApplication) getApplicationContext();
      AIManager aiMgr = app != null ? app.getAiManager() : null;
      if (aiMgr != null) {
        aiMgr.stopThreads();
      }
    }
  }

  /**
   * Pixel width is the measured text plus the subtitle's left and right padding, plus 24dp with
   * extras. Example: 100px of text and 8px padding on each side give 116, or 164 at density 2 with
   * extras.
   */
  public final int measureTextWidth(String text, boolean includeExtras) {
    Paint paint = subtitleView.getPaint();
    int width = (int) paint.measureText(text) + subtitleView.getPaddingLeft() + subtitleView.getPaddingRight();

    if (includeExtras) {
      width += AppUtils.dpToPx(this, 24);
    }

    return width;
  }

  /**
   * Only a PLAYING state becomes PAUSED, and other states stay as they are. Without a pool nothing
   * happens.
   */
  public final void pausePlayer() {
    PlayerPool helper = getCommonHelper();
    if (helper != null) {
      helper.stopAll();
      helper.stopCurrent();
      if (helper.state == AudioState.PLAYING) {
        helper.state = AudioState.PAUSED;
      }
    }
  }

  /**
   * Shows the current page of the first panel book again.
   */
  public final void restoreCurrentPage(boolean reset) {
    // With no current position the section number is 0, which showPage resolves to the intro or
    // the first page.
    ReaderSession state = getState();
    BookModel book = state.getFirstPanelBook();
    Section position = state.currentPosition;
    int sectionNumber = position != null ? position.number : 0;
    this.showPage(book, state.currentChapter, sectionNumber, state.highlightId, reset);
  }

  /**
   * Views that were never created are skipped, which happens when the selectors are a web view.
   */
  public final void updateSelectors() {
    BookModel book = getState().getFirstPanelBook();
    BookDocument chapter = getState().currentChapter;

    if (subtitleView != null) {
      CssRule rule = getState().settings2.mergeStyles("ui.selector.book", book, chapter);
      FontUtils.INSTANCE.applyTypeface(getState(), subtitleView, rule, this);
    }

    if (actionTextView != null) {
      CssRule rule = getState().settings2.mergeStyles("ui.selector.chapter", book, chapter);
      FontUtils.INSTANCE.applyTypeface(getState(), actionTextView, rule, this);
    }
  }

  /**
   * Stores the chosen font id. If the matching chapter's options use SELECTED_FONTS, the id goes
   * to that chapter and to every other chapter with an identical font list. Otherwise it goes to
   * the book-wide font selection. A page name that finds no book changes nothing.
   */
  @Override
  public final void onResult(String page, String id) {
    BookModel book = getState().findBookByName(page);

    if (book != null) {
      ResourceList chaptersList = book.sections;
      BookDocument chapterHandle = getState().currentChapter;
      BookDocument chapter = null;
      ResourceTask options1 = null;
      if (chapterHandle != null) {
        // The chapter is looked up by the current chapter's label inside the found book, which
        // need not be the book shown.
        chapter = chaptersList.findNamed(chapterHandle.pageLabel);
      }
      if (chapter != null) {
        options1 = chapter.options;
      }

      if (options1 != null && (FontScope) options1.scope == FontScope.SELECTED_FONTS) {
        options1.selection = id;

        // Books that select the same list of fonts get the same selection
        for (int n = 0; n < chaptersList.size(); n++) {
          BookDocument ch = (BookDocument) chaptersList.get(n);
          if (ch != chapter) {
            ResourceTask options2 = ch.options;
            FontScope scope2 = (FontScope) options2.scope;
            // Lists match only when they have the same size and equal strings at each position, so
            // [A, B] and [B, A] do not match and keep separate selections.
            if (scope2 == FontScope.SELECTED_FONTS && (FontScope) options1.scope == scope2
                && options1.getItems().size() == options2.getItems().size()) {
              boolean match = true;
              int pos = 0;
              for (String s : options1.getItems()) {
                if (!s.equals(options2.getItems().get(pos))) {
                  match = false;
                  break;
                }
                pos++;
              }
              if (match) {
                options2.selection = id;
              }
            }
          }
        }
      } else {
        ResourceTask options = book.fontSelection;
        options.selection = id;
      }

      cancelSearch();

      AudioPlayerFragment player = this.getBookViewer();
      if (player != null) {
        player.resetPagers();
      }

      savePreferences();
    }
  }

  /*
   * Shows the given book at the given section and highlights highlightId.
   */
  public final void showPage(BookModel book, BookDocument page, int pageNumber, String highlightId, boolean reset) {
    // Stays true for the whole page switch and is cleared only on the last line.
    this.changingPage = true;

    ReaderSession state1 = getState();
    // Release the previously shown book unless it is to be kept loaded
    BookDocument previous = state1.currentChapter;
    // Re-showing the current page does not release it, and kept-loaded books are never released
    // here.
    if (previous != null && previous != page && !previous.isKeptLoaded()) {
      previous.release();
    }

    this.setSelectedBook(page);
    state1.setCurrentChapter(page);

    if (page.isQuizMode()) {
      page.getQuiz().reset();
    }

    Section pageDoc;
    // A page number above 0 picks that section. Zero or less picks the intro page when there is
    // front matter, else the first page. If no position results, nothing is saved to the position
    // store.
    if (pageNumber > 0) {
      pageDoc = page.findPage(pageNumber);
    } else if (page.hasFrontMatter()) {
      pageDoc = page.getIntroPage();
    } else {
      pageDoc = page.firstPage();
    }

    state1.setCurrentPosition(pageDoc);
    state1.highlightId = highlightId;
    // The reset argument is stored as the "highlighting" flag.
    state1.settings2.featureFlags.setBoolean("highlighting", reset);

    if (pageDoc != null) {
      getController().getPositionStore().save(page, pageDoc);
    }

    Fragment currentFragment = this.getCurrentFragment();
    boolean reused = false;

    // The open viewer is reused only when it shows the same book collection and the same page
    // label, or the audio book id while audio is shown. Any other case creates a new viewer.
    if (currentFragment instanceof AudioPlayerFragment) {
      AudioPlayerFragment pagerFragment = (AudioPlayerFragment) currentFragment;
      BookPagerAdapter adapter = pagerFragment.pagerAdapter;
      boolean compare1 = book == (adapter != null ? adapter.bookCollection : null);

      if (compare1 && (pagerFragment.shouldShowAudio() ? pagerFragment.getAudioBook().bookId : pagerFragment.bookId).equals(page.pageLabel)) {
        if (state1.hasAudioPlayback()) {
          pagerFragment.resetPagers();
        }

        pagerFragment.rebuildTabs();
        pagerFragment.updateBookOptions();
        pagerFragment.showCurrentPage(false);
        reused = true;
      }
    }

    if (!reused) {
      AudioPlayerFragment newFragment = AudioPlayerFragment.newInstance(page.pageLabel);
      // When no fragment exists yet, the viewer is added straight to the container.
      if (currentFragment != null) {
        super.showFragment(newFragment, "BookViewer");
      } else {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, newFragment, "BookViewer");
        transaction.commit();
      }
    }

    this.savePreferences();
    this.screenId = 50;
    this.onPageRefresh();
    this.updateSystemBarAppearance();
    // The player is paused before the viewer refreshes its audio state, so the viewer shows the
    // paused state.
    this.pausePlayer();
    AudioPlayerFragment viewerFragment = this.getBookViewer();
    if (viewerFragment != null) viewerFragment.updateAudioState();
    this.recordHistory();
    this.persistHistory();
    ScriptureReference actualRef = this.getCurrentReference();
    if (actualRef != null) getEventLog().add(50, actualRef.format());
    // Bloom Player and HTML5 modules are shown full screen
    if (page.isBloomPlayer() || page.isHtml5Module()) {
      this.enterFullscreen();
    }

    if (this.shouldRequestNotifications()) {
      // The notification request runs on the main looper 4 seconds after the page is shown.
      AudioTimerTask task = new AudioTimerTask(this, 1);
      (new Handler(Looper.getMainLooper())).postDelayed(task, 4000L);
    }
    this.changingPage = false;
  }

  public final void setTitle(String title) {
    this.setTitleText(title, "ui.screen-title");
    this.titleView.setGravity(8388627);
    this.titleView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    ActionBar actionBar = this.getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setHomeButtonEnabled(false);
    }

    int leftPadding = AppUtils.dpToPx(this, 16);
    int rightPadding = AppUtils.dpToPx(this, 10);
    boolean rtl = this.getLayoutDirectionMode() == 1;
    // Paddings are mirrored for direction mode 1. For example, left 16dp and right 10dp become
    // left 10dp and right 16dp.
    int leftPadding2 = rtl ? rightPadding : leftPadding;
    int rightPadding2 = rtl ? leftPadding : rightPadding;

    if (this.titleView != null) {
      this.titleView.setPadding(leftPadding2, 0, rightPadding2, 0);
    }

    if (this.subtitleView != null) {
      this.subtitleView.setPadding(leftPadding2, 0, rightPadding2, 0);
    }
  }

  /*
   * Opens the book named by the reference in its collection, switching to a single pane
   * when the collection is not the one shown first.
   */
  public final void openRequestedPage(ScriptureReference verseRef) {
    ReaderSession session = this.getState();
    BookModel book = session.findBookByName(verseRef.prefix);

    if (book != null) {
      BookDocument chapter = StringUtils.isNotBlank(verseRef.book)
          ? book.sections.findNamed(verseRef.book)
          : book.firstSection();

      if (chapter != null) {
        // For another collection, the single-pane items are replaced by this book and the layout
        // is reloaded before showPage, so the book becomes the first panel book.
        if (book != session.getFirstPanelBook()) {
          ReaderSettings settings = session.settings2;
          PaneMode mode = settings.paneMode = PaneMode.SINGLE_PANE;
          Pane currentPanel = settings.panelModes.getPane(mode);
          currentPanel.items.clear();
          currentPanel.items.addItem(book.getBookId());
          session.reloadCurrentLayout();
        }

        // The start chapter is used as the section number. The highlight id is the start verse as
        // text, e.g. "5".
        this.showPage(book, chapter, verseRef.startChapter, Integer.toString(verseRef.startVerse()), false);
      }
    }
  }

  /**
   * Nothing changes when the stylesheet gives no action bar background or there is no action bar.
   * The web view background follows the bar color.
   */
  public final void applyActionBarColor() {
    ActionBar actionBar = this.getSupportActionBar();
    String actionBarBg = this.getStyleSheet().getPropertyValue("ui.bar.action", "background-color");
    if (StringUtils.isNotBlank(actionBarBg) && actionBar != null) {
      int actionBarColor = AppUtils.parseColorOrDefault(-16777216, actionBarBg);
      Drawable drawable = new ColorDrawable(actionBarColor);
      actionBar.setBackgroundDrawable(drawable);
      if (this.webView != null) {
        int webviewBg = AppUtils.parseColorOrDefault(-16777216, actionBarBg);
        this.webView.setBackgroundColor(webviewBg);
      }
    }
  }

  @Override
  public final void onSelect(LabelInfo popupResult) {
    this.cancelSearch();
    String bookId = this.getState().findBookByName(popupResult.label).getBookId();
    ResourceConfigFragment fragment = new ResourceConfigFragment();
    Bundle args = new Bundle();
    args.putString("id", bookId);
    fragment.setArguments(args);
    super.showFragment(fragment, "Resources");
    this.screenId = 91;
    this.onPageRefresh();
  }

  public final void enterFullscreen() {
    Window window = this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    // Records that the action bar is hidden.
    actionBarShown = false;
    AudioPlayerFragment viewerFragment = this.getBookViewer();

    if (viewerFragment != null) {
      viewerFragment.hideBottomBar();
    }

    BaseNavigationFragment navFragment = this.getBookViewer();

    if (navFragment != null) {
      navFragment.hideBar();
    }

    View rootView = this.getWindow().getDecorView();
    // The immersive flags are ORed into the existing flags so that other set flags are kept.
    rootView.setSystemUiVisibility(rootView.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  public final void setTitleText(String text, String styleSource) {
    if (this.subtitleView != null) {
      this.subtitleView.setVisibility(View.GONE);
    } else if (this.webView != null) {
      this.webView.setVisibility(View.GONE);
    }

    if (this.actionTextView != null) {
      this.actionTextView.setVisibility(View.GONE);
    }

    // Lifts any earlier width limit so the title can use the freed selector space.
    this.titleView.setMaxWidth(Integer.MAX_VALUE);
    this.titleView.setText(text);
    this.titleView.setVisibility(View.VISIBLE);
    this.titleView.setTextColor(this.getToolbarTextColor());
    // "ui.screen-title" takes its typeface from the app library selector. Other style names take
    // it from the session.
    Typeface selectedTypeface = styleSource.equals("ui.screen-title")
        ? FontUtils.INSTANCE.typefaceForSelector(this.appLibrary, this, styleSource)
        : FontUtils.INSTANCE.typefaceForStyleName(this.getState(), this, styleSource);
    FontUtils.applyStyleByName(this.getState(), this.titleView, styleSource, selectedTypeface);
  }

  public final void setupToolbar() {
    Toolbar toolbar = this.findViewById(R.id.toolbar);
    if (toolbar != null) {
      this.setSupportActionBar(toolbar);
      // The title and selector views are created once, on the first call.
      if (this.titleView == null) {
        LinearLayout toolbarLayout = this.findViewById(R.id.toolbarLayout);
        this.titleView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.titleView.setLayoutParams(params);
        this.titleView.setVisibility(4);
        toolbarLayout.addView(this.titleView);
        // The book and chapter selectors are either plain text views or one web view
        if (!((FeatureFlags) ((AppApplication) this.getApplicationContext()).appState.settings2.toolbarConfig.selector).webSelector) {
          this.subtitleView = new TextView(this);
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
          this.subtitleView.setLayoutParams(params);
          this.subtitleView.setVisibility(4);
          toolbarLayout.addView(this.subtitleView);
          this.actionTextView = new TextView(this);
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
          this.actionTextView.setLayoutParams(params);
          this.actionTextView.setVisibility(4);
          toolbarLayout.addView(this.actionTextView);
        } else {
          int actionBarBgColor = AppUtils.parseColorOrDefault(-16777216, this.getStyleSheet().getPropertyValue("ui.bar.action", "background-color"));
          this.webView = AppApplication.createWebView(this, actionBarBgColor);
          this.applyActionBarColor();
          // The web selector width is the available width less 60dp and 56dp. Example: 400px at
          // density 1 gives 284px.
          int maxWidth = AppUtils.getAvailableWidth(this) - AppUtils.dpToPx(this, 60) - AppUtils.dpToPx(this, 56);
          params = new LinearLayout.LayoutParams(maxWidth, this.getToolbarHeight());
          this.webView.setLayoutParams(params);
          this.webView.setVisibility(4);
          toolbarLayout.addView(this.webView);
          this.webView.e();
          this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
          WebActionHandler handler = new WebActionHandler(3, this);
          this.webView.a(handler);
        }
      }

      toolbar.setContentInsetsAbsolute(0, 0);
      toolbar.setContentInsetStartWithNavigation(0);
    }

    ActionBar actionBar = this.getSupportActionBar();

    // Styling and bar visibility are applied only once loaded.
    if (actionBar != null && this.isLoaded()) {
      this.applyActionBarColor();
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setTitle("");
      actionBar.setDisplayShowCustomEnabled(true);
      this.titleView.setMaxLines(1);
      this.titleView.setEllipsize(TextUtils.TruncateAt.END);

      if (this.subtitleView != null) {
        this.subtitleView.setMaxLines(1);
        this.subtitleView.setOnClickListener(new ClickHandler(this, 0));
      }

      if (this.actionTextView != null) {
        this.actionTextView.setMaxLines(1);
        this.actionTextView.setOnClickListener(new ClickHandler(this, 1));
      }

      this.updateSelectors();
      // A compact layout is always full screen. If the current page has audio, the pool is marked
      // paused and the viewer is refreshed.
      if (this.isCompactLayout()) {
        this.enterFullscreen();
        BookDocument page = this.getState().currentChapter;

        if (page != null) {
          this.setSelectedBook(page);
          if (page.hasAudioContent()) {
            PlayerPool pool = this.getCommonHelper();
            pool.paused = true;
            AudioPlayerFragment viewerFragment = this.getBookViewer();

            if (viewerFragment != null) {
              viewerFragment.updateAudioState();
            }
          }
        }
      } else {
        if (this.isPassageSet()) {
          this.enterFullscreen();
        } else {
          actionBar.show();
        }
      }

      Window window = this.getWindow();
      // The window draws behind the system bars. Before Android 15 the bar colors are also set
      // transparent explicitly.
      WindowCompat.setDecorFitsSystemWindows(window, false);

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
      }

      if (toolbar != null) {
        int actionBarBgColor = AppUtils.parseColorOrDefault(-16777216, this.getStyleSheet().getPropertyValue("ui.bar.action", "background-color"));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView());
        // Dark status bar icons on a light action bar
        controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(actionBarBgColor) > 0.5);
        // Insets are handled on the toolbar, because the window no longer fits system windows.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new WindowInsetsPadder());
      }
    }
  }

  public final void showScreenTitle(String key) {
    String text = Translator.INSTANCE.translate(key);
    this.setTitleText(text, "ui.screen-title");
    this.refreshToolbar();
  }

  /* Opens the pending reference if there is one, else the last book at its saved chapter. */
  public final void resetToDefaultPage() {
    ScriptureReference targetRef = this.getPendingReference();
    if (targetRef != null) {
      this.navigateToRequest(targetRef);
    } else {
      DataManager controller = this.getController();
      BookDocument book = controller.getLastBook();
      ReaderSession state = this.getState();
      this.setSelectedBook(book);
      state.setCurrentChapter(book);
      int savedChapter = controller.getLastChapter(book);
      Section page = null;
      boolean hasFrontMatter = false;

      // A saved chapter above 0 picks that page, and 0 picks the intro when there is front matter.
      // Otherwise, or when the lookup fails, the first page is used. Any highlight is cleared.
      if (savedChapter > 0) {
        page = book.findPage(savedChapter);
      } else if (savedChapter == 0 && book.hasFrontMatter()) {
        page = book.getIntroPage();
        hasFrontMatter = true;
      }

      if (page == null && !hasFrontMatter) {
        page = book.firstPage();
      }

      state.setCurrentPosition(page);
      state.highlightId = "";
    }
  }

  /**
   * Speed applies only to the current slot and only once its engine is prepared. Until then the
   * new speed is not applied.
   */
  public final void applyPlaybackSpeed() {
    PlayerPool pool = this.getCommonHelper();
    PlayerSlot slot = pool.getSlot(pool.currentIndex);
    if (slot != null) {
      float speed = this.getState().settings2.getAudioSettings().getPlaybackSpeed();
      AudioEngine engine = slot.engine;
      if (engine != null) {
        Player player = engine.player;
        if (engine.prepared && player != null) {
          player.setPlaybackParameters(new PlaybackParameters(speed));
        }
      }
    }
  }

  /*
   * Resolves a reference into book, chapter and verse and makes them current.
   * Switches to a single pane when the book's collection is not the one shown first.
   */
  public final void navigateToRequest(ScriptureReference verseRef) {
    ReaderSession session = this.getState();
    String bookName = verseRef.book;
    BookModel book1 = session.findBookByName(verseRef.prefix);

    boolean switchPanel = false;

    if (book1 != null) {
      // If the named collection is already a panel and the first panel book has this book, the
      // first panel book is used in its place and the layout is kept.
      if (session.getPanels().contains(book1) && session.getFirstPanelBook().hasSection(bookName)) {
        book1 = session.getFirstPanelBook();
      } else {
        switchPanel = true;
      }
    } else {
      // With an unknown collection name, the first panel book is used if it has the book.
      // Otherwise the first entry in session.books that has it is used. If none has it, the first
      // panel book stays, but the view still switches to a single pane.
      book1 = session.getFirstPanelBook();
      if (!book1.hasSection(bookName)) {
        switchPanel = true;
        BookModel foundBook = null;

        for (BookModel o : session.books) {
          if (o.hasSection(bookName)) {
            foundBook = o;
            break;
          }
        }

        if (foundBook != null) {
          book1 = foundBook;
        }
      }
    }

    // The panel list is replaced by book1 alone.
    if (switchPanel) {
      this.getState().settings2.paneMode = PaneMode.SINGLE_PANE;
      session.getPanels().clear();
      session.getPanels().add(book1);
    }

    BookDocument chapterDoc;
    if (book1 != null) {
      // A book name that is not found falls back to the first section.
      chapterDoc = book1.sections.findNamed(bookName);
      if (chapterDoc == null) {
        chapterDoc = book1.firstSection();
      }
    } else {
      chapterDoc = null;
    }

    boolean hasFrontMatter = false;
    Section pageDoc = null;

    if (chapterDoc != null) {
      this.setSelectedBook(chapterDoc);
      session.setCurrentChapter(chapterDoc);

      // A start chapter above 0 picks that page. A start chapter of 0 picks the intro when there
      // is front matter. Otherwise, or when the lookup returns null, the first page is used.
      if (verseRef.startChapter > 0) {
        pageDoc = chapterDoc.findPage(verseRef.startChapter);
      } else if (verseRef.startChapter == 0 && chapterDoc.hasFrontMatter()) {
        pageDoc = chapterDoc.getIntroPage();
        hasFrontMatter = true;
      }

      if (pageDoc == null && !hasFrontMatter) {
        pageDoc = chapterDoc.firstPage();
      }

      session.setCurrentPosition(pageDoc);
    }

    // A verse is highlighted only when the reference has verses and a page was resolved. Otherwise
    // any earlier highlight is cleared.
    if (verseRef.hasVerses() && pageDoc != null) {
      session.highlightId = Integer.toString(verseRef.startVerse());
    } else {
      session.highlightId = "";
    }

    this.recordHistory();
    this.persistHistory();
    this.pausePlayer();
  }

  public final void refreshTitle() {
    AudioPlayerFragment frag = this.getBookViewer();
    if (frag != null) frag.updateSubtitleVisibility();
    if (activeSearch != null) {
      // Relabels the timer item 6001 only while the popup is open.
      String title = AudioSettingsMenu.menuItemLabel(getState(), 6001, getAudioTimerMinutes(), formatAudioTimer());
      TextView tv = (TextView) activeSearch.verseTextViews.get(6001);
      if (tv != null) tv.setText(title);
    }
  }
}
