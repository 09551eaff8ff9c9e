package app.reader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.media3.MediaComposer;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui2.AnnotationStore;
import app.ui2.BookPagerAdapter;
import app.settings2.ReaderSettings;
import app.assistant.ContentsRegistry;
import app.media.AudioState;
import app.media.AudioEngine;
import app.media2.PlaybackSession;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.plan.PlanItem;
import app.playback.RepeatMode;
import search.Label;
import app.media2.AudioSettingsMenuListener;
import app.ui5.BackgroundTrackingTextView;
import app.ui5.PlaybackListener;
import app.html.PaneMode;
import app.util3.StringUtils;
import app.util3.Translator;
import com.google.common.util.concurrent.z_2;

/**
 * Fragment that hosts one or two page panes together with the audio playback controls.
 */
public class AudioPlayerFragment extends BaseReaderFragment
  implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

  // region Views
  public View rootView;
  public ChapterShareManager bookmarksPanel;
  public View paneSeparator;
  public ChapterShareManager settingsPanel;
  public CustomViewPager pager;
  public CustomViewPager secondaryPager;
  public BookPagerAdapter pagerAdapter;
  public BookPagerAdapter pagerAdapterCopy;
  public LinearLayout leftPanel;
  public LinearLayout paneContainer;
  public LinearLayout controlBar;
  public LinearLayout audioBar;
  public AppCompatImageButton playPauseButton;
  public float lastX;
  public AppCompatImageButton rewindButton;
  public float lastY;
  public FrameLayout container;
  public View overlayView;
  public View centerControlsView;
  public AppCompatImageButton menuButton;
  public View controlsView;
  public AppCompatImageButton shuffleButton;
  public Timer sleepTimer;
  public AppCompatImageButton loopButton;
  public AppCompatImageButton repeatButton;
  public TextView titleText;
  public AudioSettingsMenuListener audioEventListener;
  public BookDocument book;
  public String bookId;
  public TextView timeText;
  // endregion

  // region State
  public int cachedTrackCount = -1;
  public boolean audioEnabled = true;

  public final HashMap buttonsByKey = new HashMap();

  public final ArrayList pendingItems = new ArrayList();

  public final LinkedHashMap buttonActions = new LinkedHashMap();
  public final HashMap buttonStates = new HashMap();

  public z_2 loadFuture = null;
  public PlaybackSession playbackSession = null;

  public boolean autoPlay = false;
  public boolean controlsHidden = false;
  public boolean configChanging = false;
  public boolean resumePending = false;
  // endregion

  // Opens the note editor for the first selected section of the active pane
  public final void openNoteEditor() {
    PageFragment pageFragment = (PageFragment)getActivePane();
    if (pageFragment != null)
    {
      PageListener parentHandler = pageFragment.listener;

      BookModel bookModel = pageFragment.getBookModel();
      BookDocument bookDoc = pageFragment.getBookDocument();
      Section section = pageFragment.section;
      ContentsRegistry registry = pageFragment.selectedItems;

      BaseReaderActivity2 parentHandler2 = (BaseReaderActivity2)parentHandler;
      parentHandler2.hidePopups();
      BaseReaderActivity2 readerActivity = (BaseReaderActivity2)parentHandler2.getHolder().activity;

      if (!registry.isEmpty())
      {
        Label firstSection = (Label)registry.get(0);
        NoteEditFragment noteFragment = new NoteEditFragment();
        Bundle args = new Bundle();
        args.putString("bc", bookModel.getId());
        args.putString("book", bookDoc.id);
        args.putInt("chapter", section.number);
        args.putString("section-id", firstSection.id);
        args.putBoolean("is-new-note", true);
        noteFragment.setArguments(args);
        readerActivity.addFragment(noteFragment, "Annotation_Note");
        readerActivity.displayMode = 63;
        readerActivity.updateDisplay();
      }

      // The selection is finished whether or not a note editor was opened.
      pageFragment.finishSelection();
    }
  }

  /**
   * Returns the target position, with its section set to null when no move took place, so callers
   * can tell a move from a refusal.
   */
  public final BookPosition movePrevious(boolean swipeRight, boolean fastTransition) {
    BookPosition state = moveToNextVerse();

    if (state != null)
    {
      Section sectionToMove = (Section)state.section;
      BookDocument book = (BookDocument)state.document;

      /* don't allow moving to verse in a different document unless configured */
      if (getCurrentFile() != book && !hasFeature("book-swipe-between-books"))
          sectionToMove = null;

      if (sectionToMove != null)
      {
        // With fastTransition set, a section that is not available is dropped; without it, the
        // section is selected and the player shown, but the page only changes when the section is
        // available.
        if (sectionToMove.isAvailable() || !fastTransition)
        {
          getLibrary().selectBook(((BookDocument)state.document));
          selectVerse(sectionToMove);

          showAndInitialisePlayer(true);

          if (sectionToMove.isAvailable())
            showCurrentPage(swipeRight);
        }
        else
        {
          sectionToMove = null;
        }
      }

      state.section = sectionToMove;
    }

    return state;
  }

  /**
   * Returns true only when it actually hid the controls; open bookmark or settings panels and
   * active playback keep them on screen.
   */
  public final boolean tryHideControls() {
    PlayerPool primaryPlayer = getPrimaryPlayer();
    boolean isPlaying = primaryPlayer != null && primaryPlayer.state == AudioState.PLAYING;
    ChapterShareManager bookmarksPanel = this.bookmarksPanel;
    boolean bookmarksShowing = bookmarksPanel != null && ((LinearLayout)bookmarksPanel.layout).getVisibility() == View.VISIBLE;
    ChapterShareManager settingsPanel = this.settingsPanel;
    boolean settingsShowing = settingsPanel != null && ((LinearLayout)settingsPanel.layout).getVisibility() == View.VISIBLE;

    if (bookmarksShowing || settingsShowing)
      return false;

    if (!isPlaying && areControlsVisible())
    {
      hideControls();
      return true;
    }
    return false;
  }

  /**
   * Registering the same button again replaces its spec, and its state always restarts as TRUE.
   */
  public final void registerButton(AppCompatImageButton button, int defaultIcon, int pressedIcon, String label) {
    buttonActions.put(button, new ButtonSpec(defaultIcon, pressedIcon, label));
    buttonStates.put(button, Boolean.TRUE);
  }

  /**
   * Unlike movePrevious, audio is loaded for the target first, and the target is selected whether
   * or not it is available.
   */
  public final BookPosition moveNext() {
    BookPosition state = moveToPreviousVerse();
    if (state != null)
    {
      Section sectionToMove = (Section)state.section;

      /* don't allow moving to verse in a different document unless configured */
      if ((BookDocument)state.document != getCurrentFile() && !hasFeature("book-swipe-between-books"))
          sectionToMove = null;

      if (sectionToMove != null)
      {
        DataManager dataManager = getDataManager();
        dataManager.loadAudio((BookModel)state.model, (BookDocument)state.document, (Section)state.section, true);
        sectionToMove.isAvailable();

        getLibrary().selectBook(((BookDocument)state.document));
        selectVerse(sectionToMove);

        showAndInitialisePlayer(true);

        if (sectionToMove.isAvailable())
          showCurrentPage(false);
      }

      state.section = sectionToMove;
    }

    return state;
  }

  // Passes the selected reference and the ids of the selected sections to the activity
  public final void notifyActivityOfSections() {
    PageFragment pageFragment = (PageFragment)getActivePane();
    if (pageFragment != null && pageFragment.isSelectable())
    {
      ScriptureReference sel = pageFragment.getSelectedReference();
      if (sel != null)
      {
        // Ids keep the order in which the items appear in the selection.
        ArrayList sectionIds = new ArrayList();
        ArrayList sections = pageFragment.selectedItems;
        for (int i = 0; i < sections.size(); i++)
        {
          Label section = (Label)sections.get(i);
          sectionIds.add(section.id);
        }
        BaseReaderActivity2 readerActivity = (BaseReaderActivity2)getActivity();
        if (readerActivity != null)
          readerActivity.onSectionsSelected(sel.bookId, sel.chapter, sel.verse, sectionIds);

      }
    }
  }

  public final void addPanelView(ChapterShareManager panel, boolean doNotMove)
  {
    View view = (LinearLayout)panel.layout;

    // A panel that must not move is overlaid on the container at the bottom center; any other
    // panel is appended to the bottom bar.
    if (doNotMove)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);

        container.addView(view);
        return;
    }

    view.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

    getBottomBarContainer().addView(view);
  }

  public final boolean isRepeatModeAvailable()
  {
    BookPosition state = buildPlayerState();
    return (hasFeature("audio-repeat-mode-button") && !BookDocument.isNonAudioBook((BookDocument)state.document));
  }

  /**
   * Posts to the main looper so the update runs on the UI thread one second later, and only while
   * a single-pane book is playing with a control bar.
   */
  public final void scheduleDelayedUpdate()
  {
    if (hasControlBar() && isSinglePaneBook() && isPlaying())
    {
      FragmentAction action = new FragmentAction(AudioPlayerFragment.this, 1);
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(action, 1000);
    }
  }

  // Moves on to the next track, or decides what happens when the last track has finished
  public final void advancePlayback() {
    PlayerPool player = getPrimaryPlayer();
    if (player != null)
    {
      PlayerSlot slot = player.getSlot(player.index);
      if (slot != null) {
        // Add the finished track's duration to the running total so that startPosition below
        // becomes the offset where the next track begins.
        player.elapsed += slot.duration; // track is done
      }

      player.index++; // step to next track
      PlayerSlot nextSlot = player.getSlot(player.index);
      // A null slot means the index has run past the last track of the current list, so the
      // end-of-list rules below decide what happens next.
      if (nextSlot == null) {
        Section section = getCurrentSection();
        List sections = getLibrary().getChapters(getCurrentFile());

        boolean lastVerseInBook = sections != null && !sections.isEmpty() && section == TextFormat.getFromEnd(1, sections);
        if (lastVerseInBook) {
          PlayerPool playerPool1 = getPrimaryPlayer();
          AudioEngine mpl = playerPool1 != null ? playerPool1.engine : null;
          // Reaching here means the last chapter of the book has finished while the engine is
          // still active, so playback is kept going on a timer instead of ending.
          if (mpl != null && PlayerPool.isActive(mpl)) {
            // clear timer
            Timer timer = sleepTimer;
            if (timer != null) {
              timer.cancel();
              sleepTimer.purge();
              sleepTimer = null;
            }
            PlayerPool playerPool = getPrimaryPlayer();
            if (playerPool != null) {
              int speed = playerPool.speed;

              // A zero or negative speed would make the interval below divide by zero or go
              // negative, so the source is released and the method runs again instead.
              if (speed <= 0) {
                releaseAudioSource();
                advancePlayback();
                return;
              }
              Timer animationTimer = new Timer(true);
              sleepTimer = animationTimer;
              // The interval shrinks as speed grows, e.g. speed 4 gives 2000 / 4 = 500 ms between
              // ticks.
              long interval = 2000 / speed;

              // The timer is a daemon timer, so it does not keep the process alive on its own.
              animationTimer.schedule(new SegmentTimerTask(this, animationTimer), interval, interval);
              return;
            }
            return;
          }
        }

        RepeatMode mode = loadRepeatMode();

        abandonAudioFocus();

        clearStatusText();

        // at the end of the reading plan item, do not continue to the next page
        if (getLibrary().isPlanActive()) {
          PlanItem planItem = (PlanItem)getLibrary().getPlanProgress().item;
          if (planItem.hasReference()) {
            ScriptureReference readingPlanSection = planItem.reference;
            // Without a current chapter this falls back to 0, so a multi-chapter item only matches
            // when its end chapter is 0.
            int currentChapter = getLibrary().currentChapter != null ? getLibrary().currentChapter.number : 0;
            if ((!readingPlanSection.isMultiChapter() || readingPlanSection.endChapter == currentChapter)
                && mode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
              mode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
            }
          }
        }

        // Branches on the enum's declaration order, so reordering RepeatMode changes which branch
        // runs.
        switch (mode.ordinal())
        {
          case 0:
          {
              Section section2 = getCurrentSection();
              List sections2 = getLibrary().getChapters(getCurrentFile());

              boolean lastVerseInBook2 = sections2 != null && !sections2.isEmpty() && section2 == TextFormat.getFromEnd(1, sections2);
              // In the last chapter, playback only continues into the next book when audio is
              // shown and "audio-goto-next-book" is enabled; otherwise it falls through and ends
              // paused.
              if (lastVerseInBook2)
              {
                releaseAudioSource();

                // move to next book
                if (shouldShowAudio() && hasFeature("audio-goto-next-book"))
                {
                  BookDocument nextFile = getLibrary().getCollection(getCurrentFile()).nextBook(getCurrentFile());
                  if (nextFile != null) {
                    getLibrary().setCurrentBook(nextFile);
                    List sections3 = getLibrary().getChapters(nextFile);
                    if (sections3 != null && !sections3.isEmpty())
                    {
                      Section nextSection = (Section)sections3.get(0);

                      // A first chapter that is not available still returns here, leaving the next
                      // book set as current but nothing selected or shown.
                      if (nextSection.isAvailable())
                      {
                        getLibrary().selectBook(nextFile);
                        selectVerse(nextSection);
                        showAndInitialisePlayer(true);
                        showCurrentPage(true);
                      }
                      return;
                    }
                  }
                  return;
                }
              }
              else if (getLibrary().hasNextChapter(getCurrentFile()))
              {
                // The fast transition flag makes movePrevious skip a chapter that is not available
                // instead of opening it.
                movePrevious(true, true);
                return;
              }

              break;
          }
          case 2:
          {
              releaseAudioSource();

              PageFragment pane = getSecondaryPane();
              if (pane != null)
                pane.contentView.scrollToPosition(0, false);

              showCurrentPage(true);
              break;
          }
          case 3:
            scheduleRepeatReset();
            break;
        }

        // Every path that ends the track list without moving on leaves the buttons in the paused
        // state.
        updateAudioButtons(AudioState.PAUSED);
        return;
      }

      // The next track starts at the running total of all earlier durations.
      player.startPosition = player.elapsed;

      PlayerSlot current = player.getSlot(player.index);

      if (!current.silent)
      {
        // When there was a current slot, the next track is prepared and resumes through the
        // callback; with none, playback restarts from a fresh request.
        if (slot != null)
        {
          prepareTrack(current, new FragmentCallback(this, 8));
          return;
        }
        playFromRequest(null);
        return;
      }

      // play silent audio
      AudioEngine engine = current.engine;

      if (engine != null)
        engine.setPreparedListener(new FragmentCallback(this, 2));

      engine.completionListener = new FragmentCallback(this, 9);

      try
      {
        engine.prepare();
      }
      catch(Exception ex1)
      {
        Log.e("Audio", "Failed to prepare silent audio");
      }
    }
  }

  public final boolean hasNotes() {
    return AnnotationStore.getAnnotations(getLibrary()).length > 0;
  }

  // slide the control bar down and the audio bar up after the given delay
  public final void animateControlsOut(int delay)
  {
    // Nothing is animated without a listener, a control bar and controls that are showing.
    if (audioEventListener != null && hasControlBar() && isControlsShowing())
    {
      // Slides the bar down by its own height; with fill-after it stays off screen once the
      // animation ends.
      Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, controlBar.getHeight());
      animation.setDuration(1500L);
      long offset = delay;
      animation.setStartOffset(offset);
      animation.setFillAfter(true);
      animation.setAnimationListener(new ControlsAnimationListener());
      // The audio bar slides up by its height with the same delay, so both bars move together.
      if (audioBar != null && !areControlsVisible())
      {
        Animation audioBarAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -audioBar.getHeight());
        audioBarAnimation.setDuration(1500L);
        audioBarAnimation.setStartOffset(offset);
        audioBarAnimation.setFillAfter(true);
        audioBar.clearAnimation();
        audioBar.startAnimation(audioBarAnimation);
      }
      controlBar.clearAnimation();
      controlBar.startAnimation(animation);
      // Set as soon as the animations start, not when they finish.
      controlsHidden = true;
    }
  }

  public final BackgroundTrackingTextView createTextButton(int width, int height, int margins, int padding) {
    BackgroundTrackingTextView btn = new BackgroundTrackingTextView(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.setMargins(margins, margins, margins, margins);
    btn.setLayoutParams(params);
    btn.setPadding(padding, padding, padding, padding);
    btn.setSingleLine();
    btn.setGravity(Gravity.CENTER);
    return btn;
  }

  public final boolean hasControlBar()
    { return controlBar != null; }

  /**
   * Keeps the screen on for the length of playback.
   */
  public final void startPlayback() {
    // keep screen ON
    View mainPanel = (LinearLayout)rootView;
    if (mainPanel != null)
      mainPanel.setKeepScreenOn(true);

    // acquire audio focus so that playback can pause on phone calls
    ReaderSettings config = getConfig();
    Context context = getActivity();
    // Audio focus is requested only with "audio-pause-on-phone-call" enabled; this fragment then
    // receives the focus changes.
    if (config != null && context != null && config.features.isEnabled("audio-pause-on-phone-call"))
    {
      AudioManager audioManager = (AudioManager)context.getSystemService(android.content.Context.AUDIO_SERVICE);
      if (audioManager != null)
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // The loader runs on its own thread so the caller does not block; the reference is kept in
    // loadFuture.
    loadFuture = new z_2(this);
    new Thread(loadFuture).start();
  }

  public final void setupPanes(BookDocument document)
  {
    boolean withBorders = useSideBorders();
    BookDocument newBook = null;

    // clear existing panes
    if (leftPanel != null)
    {
      if (pagerAdapter != null)
      {
        ArrayList fragments = pagerAdapter.pages;
        for (Object old : fragments)
        {
          final PageFragment pg = (PageFragment) old;
          if (pg.contentView != null)
          {
            pg.detachContent();
            pg.contentView = null;
          }
        }
        pagerAdapter = null;
      }

      if (pagerAdapterCopy != null)
      {
        ArrayList fragments = pagerAdapterCopy.pages;
        for (Object old : fragments)
        {
          final PageFragment pg = (PageFragment) old;
          if (pg.contentView != null)
          {
            pg.detachContent();
            pg.contentView = null;
          }
        }
        pagerAdapterCopy = null;
      }

      leftPanel.removeAllViews();
      pager = null;
      secondaryPager = null;
    }

    // clear overlay views
    if (overlayView != null)
    {
      container.removeView(overlayView);
      overlayView = null;
    }
    if (centerControlsView != null)
    {
      container.removeView(centerControlsView);
      centerControlsView = null;
    }
    if (controlsView != null)
    {
      container.removeView(controlsView);
      controlsView = null;
    }

    LinearLayout bottomBorder = null;

    // With borders, the panes sit in a new container between a left and a right border inside a
    // horizontal row; without them, the left panel holds the panes directly.
    if (withBorders)
    {
      clearBorders(leftPanel);
      bottomBorder = new LinearLayout(getActivity());
      bottomBorder.setOrientation(LinearLayout.HORIZONTAL);
      bottomBorder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      leftPanel.addView(bottomBorder);
      leftBorder = createBorderImageView(0.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
      bottomBorder.addView(leftBorder);
      paneContainer = new LinearLayout(getActivity());
      paneContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
    }
    else
    {
      paneContainer = leftPanel;
    }

    // Landscape stacks the two panes top to bottom; portrait sets them side by side.
    paneContainer.setOrientation(isLandscape() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    // Any layout mode other than ordinal 1 gets a single pager with the first book model.
    if (getConfig().layoutMode.ordinal() != 1)
    {
      pager = createPager(paneContainer, 1f);
      pagerAdapter = createPagerAdapter((BookModel)((ArrayList)getLibrary().getBookModels()).get(0), document, getCurrentPageIndex(document), 0);
      setupPager(pager, pagerAdapter, document);
      pager.addOnPageChangeListener(new PagerChangeListener(this));
    }
    else
    {
      String openPaneBook = bookId;
      BookModel playlistModel = getSecondaryModel();
      if (playlistModel != null)
      {
        newBook = playlistModel.books.find(openPaneBook);
        if (newBook != null)
        {
          boolean isLoaded = newBook.isLoaded();
          if (!isLoaded)
            getDataManager().loadBook(playlistModel, newBook);

          getLibrary().setCurrentBook(newBook);
        }
      }

      LinearLayout panePane1 = paneContainer;

      String key = isLandscape() ? "size-portrait" : "size-landscape";
      int ratio = getConfig().layouts.get(PaneMode.TWO_PANE).properties.getInt(key);
      // A missing or zero ratio splits the panes evenly.
      if (ratio == 0)
        ratio = 50;

      // The ratio is the secondary pane's share, e.g. 30 gives the secondary pager 0.3 and the
      // primary 0.7.
      float weight1 = (float)(ratio / 100.0);
      float weight2 = 1.0F - weight1;

      pager = createPager(panePane1, weight2);

      // separator
      paneSeparator = new View(getActivity());
      int paneSize = getConfig().getStyleInt("ui.pane-separator-line", "width");
      // A zero or negative configured width falls back to 2 dp.
      if (paneSize <= 0)
        paneSize = 2;

      int paneWidth = isLandscape() ? ViewGroup.LayoutParams.MATCH_PARENT : dpToPx(paneSize);
      int paneHeight = isLandscape() ? dpToPx(paneSize) : ViewGroup.LayoutParams.MATCH_PARENT;

      LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(paneWidth, paneHeight);
      paneSeparator.setLayoutParams(separatorParams);
      panePane1.addView(paneSeparator);

      // handle for dragging the separator
      overlayView = new View(getActivity());
      int handleWidth = StringUtils.parseSize(getConfig().getStyleValue("ui.pane-separator-handle", "width"));
      // Handle defaults are 12 dp by 60 dp; in landscape the two sides swap so the handle lies
      // along the horizontal separator.
      if (handleWidth <= 0)
        handleWidth = 12;

      int handleHeight = StringUtils.parseSize(getConfig().getStyleValue("ui.pane-separator-handle", "height"));
      if (handleHeight <= 0)
        handleHeight = 60;

      FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                  isLandscape() ? dpToPx(handleHeight) : dpToPx(handleWidth),
                  isLandscape() ? dpToPx(handleWidth) : dpToPx(handleHeight));
      overlayView.setLayoutParams(overlayParams);
      container.addView(overlayView);

      centerControlsView = new View(getActivity());
      FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                  isLandscape() ? dpToPx(30) : dpToPx(1),
                  isLandscape() ? dpToPx(1) : dpToPx(30));
      centerControlsView.setLayoutParams(centerParams);
      container.addView(centerControlsView);

      controlsView = new View(getActivity());
      FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                  isLandscape() ? dpToPx(30) : dpToPx(1),
                  isLandscape() ? dpToPx(1) : dpToPx(30));
      controlsView.setLayoutParams(controlsParams);
      container.addView(controlsView);

      // One listener serves the handle and both thin strips, so a drag on any of them moves the
      // separator.
      MultiTouchListener dragListener = new MultiTouchListener(0, this);
      overlayView.setOnTouchListener(dragListener);
      centerControlsView.setOnTouchListener(dragListener);
      controlsView.setOnTouchListener(dragListener);

      updateSeparatorColors(false);
      pager.setSizeChangedListener(this);

      secondaryPager = createPager(panePane1, weight1);

      container.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(0, this));

      BookModel model = getPrimaryModel();
      int paneIndex1 = getCurrentPageIndex(document);
      pagerAdapter = createPagerAdapter(model, document, paneIndex1, 0);
      setupPager(pager, pagerAdapter, document);
      pager.addOnPageChangeListener(new PagerChangeListener(this));

      // The secondary adapter uses newBook, which stays null when there is no secondary model or
      // it has no book with this id.
      pagerAdapterCopy = createPagerAdapter(getSecondaryModel(), newBook, getCurrentPageIndex(newBook), 1);
      setupPager(secondaryPager, pagerAdapterCopy, newBook);
      secondaryPager.addOnPageChangeListener(new BookPagerListener(this));
    }

    if (withBorders)
    {
      // Added last so the panes sit between the left and right borders.
      bottomBorder.addView(paneContainer);
      rightBorder = createBorderImageView(0.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
      bottomBorder.addView(rightBorder);
      applyBorders(leftPanel);
    }

    applyBorders();
  }

  public final void hideBottomBar() {
    if (controlBar != null)
    {
      // Single-track and single-pane books keep the bar and refresh the audio state instead of
      // hiding it.
      if (isSingleTrack())
        updateAudioState();
      else if (isSinglePaneBook())
        updateAudioState();
      else
      {
        controlBar.setVisibility(View.GONE);
        onBottomBarHidden();
      }
    }
  }

  public final void refreshPlayerState()
  {
    PlayerPool tm = getPrimaryPlayer();
    // With no player, a null slot is passed on.
    PlayerSlot primarySlot = tm != null ? tm.getSlot(tm.index) : null;
    playSlot(primarySlot);
  }

  public final boolean checkFeatureSupported() {
    BookPosition state = buildPlayerState();
    PlaybackState item = BaseReaderFragment.findPlaybackState((BookDocument)state.document, (Section)state.section);
    if (item != null && item.hasMedia() && TextFormat.typeCode(item.getMedia().type) == 15)
    {
      boolean supported = MediaComposer.isSupported();
      if (!supported)
      {
        Translator t = Translator.INSTANCE;
        showMessage(t.translate("Message_Feature_Not_Supported_On_Device"));
      }

      return supported;
    }

    // Items of any other media type, or with no media, count as supported.
    return true;
  }

  public final void updateBookOptions()
    {
      if (hasAudioToolbar())
      {
        BookDocument file = getCurrentFile();
        if (file != null)
        {
          // Song books, appendices, glossaries and front matter have no audio toolbar.
          if (file.isSongBook() || file.isAppendix() || file.isGlossary() || file.isFrontMatter())
            hideAudioToolbar();
        }
      }
    }
}
