package app.reader;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.feed.ChapterShareManager;
import app.repeat.RepeatMode;
import app.ui.ClickHandler;
import app.ui2.AudioSettingsMenu;
import app.ui2.BookPagerAdapter;
import app.ui3.RepeatButton;
import app.ui4.FontUtils;
import app.ui5.AudioSeekBar;
import app.ui5.DurationScroller;
import app.ui5.PlaybackButton;
import app.ui5.PlaybackListener;
import app.ui5.ViewPagerTransformer;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.AudioDownloadManager;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.captions.PlayButtonStyle;
import app.captions.StyleSettings;
import app.captions.TransitionType;
import app.assistant.ContentsRegistry;
import app.html.PaneMode;
import app.network.AppUtils;
import app.reader2.BookDocument;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.Section;
import search.Label;

/**
 * Reader fragment that shows book pages together with audio playback controls.
 */
public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

    public View rootView;
    public DurationScroller scroller;
    public PlaybackButton audioButtonController;

    public CustomViewPager pager, secondaryPager;
    public BookPagerAdapter pagerAdapter, pagerAdapterCopy;
    public RepeatButton highlighter;

    public LinearLayout controlBar;
    public LinearLayout audioBar;
    public LinearLayout bottomBar2;
    public LinearLayout leftPanel;

    public FrameLayout container;

    public View overlayView;
    public TextView titleView;
    public TextView bookLabel;
    public AudioSeekBar seekBar;

    public TextView statusText, counterLabel;
    public TextView durationText, subtitleView;
    public TextView sleepTimerText;

    public AppCompatImageButton repeatButton, menuButton,menuButton2, bookmarkButton, speedButton,
            shuffleButton, loopButton;

    public Timer sleepTimer;

    public ViewPagerTransformer pageTransformer;
    public ContentsRegistry registry;
    public boolean autoAdvance = false;
    public ChapterShareManager backgroundStyle;
    public Field fieldRef;

    public final HashMap buttonsByKey = new HashMap<>();
    public boolean controlsHidden = false;

    /**
     * When repeating a selection, registers the current verse unless it is already registered.
     */
    public final void recordSelection() {
        final RepeatMode mode = loadRepeatMode();

        if (mode == RepeatMode.REPEAT_SELECTION) {
            final BookPosition playerState = buildPlayerState();
            final PlaybackState timing = findItem((BookDocument) playerState.first, (Section) playerState.second);

            final String verse = resolveVerseText((Section) playerState.second, timing);
            final ContentsRegistry contentsRegistry = registry;

            boolean alreadyRegistered = false;

            if (contentsRegistry != null) {
                int registrySize = contentsRegistry.size();
                for (int r_i = 0; r_i < registrySize && !alreadyRegistered; r_i++) {
                    // The comparison ignores case, so two verse texts that differ only in letter
                    // case count as one entry.
                    alreadyRegistered = ((Label) contentsRegistry.get(r_i)).key.equalsIgnoreCase(verse);
                    if (alreadyRegistered) return;
                }
            }

            // A new registry holding only this verse replaces the previous one, along with all its
            // entries. A null registry also reaches this point.
            registry = new ContentsRegistry(11);
            registry.addReference(verse);
        }
    }

    /**
     * Builds the playback controls once, then queues missing audio files and refreshes the controls.
     */
    public final void buildPlaybackControls() {
        // The views are created only on the first call. Later calls skip straight to queueing
        // files, applying theme colours and refreshing the audio state.
        if (controlBar == null) {
            final LinearLayout innerContainer = (LinearLayout) ((LinearLayout) rootView).findViewById(2131361885);

            if (isSinglePaneBook()) {
                LinearLayout parent = new LinearLayout(getActivity());
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-1, -2);

                fl.setMargins(0, 0, 0, 0);
                fl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                parent.setLayoutParams(fl);
                parent.setGravity(Gravity.CENTER);
                parent.setPadding(2, 8, 2, 8);
                container.addView(parent);
                controlBar = parent;

                LinearLayout linearLayout2 = new LinearLayout(getActivity());
                FrameLayout.LayoutParams childFl = new FrameLayout.LayoutParams(-1, -2);

                childFl.setMargins(0, 0, 0, 0);
                childFl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                linearLayout2.setLayoutParams(childFl);
                linearLayout2.setPadding(2, 8, 2, 8);
                container.addView(linearLayout2);
                audioBar = linearLayout2;

                if (getBookContext().hasChapterContent()) {
                    // The audio icon is added only when the book context has chapter content.
                    AppCompatImageButton audioIcon = createAudioButton(2131230966, 1, 0, -2, -1, -1, -7829368);
                    audioIcon.setPadding(30, 6, 0, 6);
                    audioBar.addView(audioIcon);

                    audioIcon.setOnClickListener(new MenuClickListener(this, 4));
                }
                final TextView tabTitle = new TextView(getActivity());
                bookLabel = tabTitle;
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, -2);
                tabTitle.setLayoutParams(tabParams);
                tabTitle.setPadding(30, 6, 20, 6);

                final FontUtils fontUtils= FontUtils.INSTANCE;
                final ReaderSession session = getBookContext();
                FontUtils.applyStyleByName(session, tabTitle, "ui.selector.book",
                        fontUtils.typefaceForStyleName(session, getActivity(), "ui.selector.book"));

                tabTitle.setVisibility(View.VISIBLE);

                updateTitle();

                audioBar.addView(tabTitle);

                TextView titleTextView = new TextView(getActivity());
                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, -2);

                // The side margins are 10% of the navigation bar height, and the view sits 100
                // pixels above the bottom.
                final int baseMargin = (int) (getNavigationBarHeight() * 0.1);
                titleParams.setMargins(baseMargin, 0, baseMargin, 100);
                titleParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

                titleTextView.setLayoutParams(titleParams);
                titleTextView.setGravity(Gravity.CENTER);
                titleTextView.setPadding(20, 6, 20, 6);

                final ReaderSession session2 = getBookContext();
                FontUtils.applyStyleByName(session2, titleTextView, "ui.selector.book",
                        fontUtils.typefaceForStyleName(session2, getActivity(), "ui.selector.book"));

                titleTextView.setText("");
                // The title starts empty and invisible. It is added last to the container, so it
                // is drawn above the bars added before it.
                titleTextView.setVisibility(View.INVISIBLE);
                container.addView(titleTextView);
                titleView = titleTextView;

                innerContainer.setBackgroundColor(Color.BLACK);

                List elements = new ArrayList();
                boolean rtlMode = getSettings().getIntOr(0, "layout-direction") == 1;

                createPlayButton();

                audioButtonController.setPadding(20, 6, 12, 6);
                elements.add(audioButtonController);

                seekBar = new AudioSeekBar(getActivity());
                LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, -1);

                seekBarParams.weight = 1.0f;
                seekBarParams.setMargins(0, 0, 0, 0);

                seekBar.setLayoutParams(seekBarParams);
                int seekBarHorizontalPadding = dpToPx(12);

                seekBar.setPadding(seekBarHorizontalPadding, 6, seekBarHorizontalPadding, 6);
                // With a max of 2000, playback position maps to 2000 steps across the whole
                // section.
                seekBar.setMax(2000);

                seekBar.setOnSeekBarChangeListener(new AudioControlListener(this, 7));
                elements.add(seekBar);

                counterLabel = new TextView(getActivity());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);

                textParams.setMargins(0, 0, 0, 0);
                counterLabel.setLayoutParams(textParams);
                counterLabel.setPadding(20, 6, 24, 6);
                counterLabel.setTextColor(-1);

                elements.add(counterLabel);

                menuButton = createButton(2131231012, 0, 10);
                menuButton.setOnClickListener(new MenuClickListener(this, 12));
                elements.add(menuButton);

                bookmarkButton = createButton(2131231013, 0, 10);
                bookmarkButton.setOnClickListener(new MenuClickListener(this, 13));
                elements.add(bookmarkButton);

                // The repeat button is added only when there are notes, and it is added last so
                // that reversal moves it to the far left.
                if (hasNotes()) {
                    repeatButton = createButton(getPlayIconResource(), 0, 1);
                    repeatButton.setOnClickListener(new MenuClickListener(this, 14));

                    elements.add(repeatButton);
                }

                if (rtlMode) {
                    // Child order decides on-screen order, so the list is reversed before any
                    // child is added to the row.
                    Collections.reverse(elements);
                }

                int totalElements = elements.size();

                for (int elementIndex = 0; elementIndex < totalElements; elementIndex++) {
                    parent.addView((View) elements.get(elementIndex));
                }

                // The controls are built visible, so the hidden flag is reset here.
                controlsHidden = false;
            } else {
                boolean rtlMode = getSettings().getIntOr(0, "layout-direction") == 1;
                final boolean singleTrack = isSingleTrack();

                if (singleTrack) {
                    // The spacer is removed once and then set to null, so that a later build does
                    // not try to remove it again.
                    if (spacer != null) {
                        getBottomBarContainer().removeView(spacer);
                        spacer = null;
                    }
                } else {
                    resetTrackViews();
                }

                controlBar = innerContainer;

                // The container is forced left-to-right, so right-to-left order has to be produced
                // by hand, by reversing lists or swapping the side buttons.
                innerContainer.setLayoutDirection(0);

                FragmentActivity ac = getActivity();
                AppCompatImageButton primaryBtn;

                if (ac != null) {
                    primaryBtn = new AppCompatImageButton(ac);

                    int thirdLine = dpToPx(24);
                    int defaultDim = dpToPx(12);
                    int dp24 = getTabHeight();
                    // The frame is half the gap between the tab height and 24dp, plus 24dp. For
                    // example, a 56dp tab gives (56 - 24) / 2 + 24 = 40dp, converted to pixels.
                    int buttonFrameSize = (dp24 - thirdLine) / 2 + thirdLine;

                    setupIconButton(primaryBtn, 0, 0, -2, buttonFrameSize, 0);
                    setButtonIcon(primaryBtn, getPlayIconResource(), -7829368);
                    setSelectableBackground(primaryBtn);

                    primaryBtn.setPadding(defaultDim, 0, defaultDim, 0);
                } else {
                    primaryBtn = null;
                }

                repeatButton = primaryBtn;
                ac = getActivity();

                RepeatButton loopCtrl;

                if (ac != null) {
                    loopCtrl = new RepeatButton(ac);
                    // These are starting values only. The mode is replaced later with the one
                    // returned by loadRepeatMode.
                    loopCtrl.repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
                    loopCtrl.availableRepeatModes = EnumSet.allOf(RepeatMode.class);
                    loopCtrl.imageColor = -7829368;

                    loopCtrl.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loopCtrl.setOnClickListener(new ClickHandler(3, loopCtrl));

                    int thirdLine = dpToPx(24);
                    int defaultDim = dpToPx(12);
                    int dp24 = getTabHeight();
                    int buttonFrameSize = (dp24 - thirdLine) / 2 + thirdLine;

                    setupIconButton(loopCtrl, 0, 0, -2, buttonFrameSize, 0);

                    RepeatMode currentMode = loopCtrl.getRepeatMode();
                    loopCtrl.repeatMode = currentMode;
                    loopCtrl.imageColor = -7829368;
                    loopCtrl.updateImage();
                    setSelectableBackground(loopCtrl);
                    loopCtrl.setPadding(defaultDim, 0, defaultDim, 0);
                } else {
                    loopCtrl = null;
                }

                highlighter = loopCtrl;

                RepeatMode initialMode = loadRepeatMode();
                // The stored repeat mode overrides the default set when the button was created.
                loopCtrl.setRepeatMode(initialMode);

                statusText = new TextView(getActivity());
                statusText.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(12));
                statusText.setGravity(Gravity.CENTER);
                leftPanel.addView(statusText);
                statusText.setVisibility(View.GONE);

                if (singleTrack) {
                    // The info bar starts GONE. updateProgress shows it only when the seek bar
                    // applies to the current position.
                    innerContainer.addView(bottomBar2 = createSpacerLayout(6));
                    LinearLayout infoBar = bottomBar2;
                    infoBar.setOrientation(LinearLayout.VERTICAL);
                    infoBar.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), 0);

                    seekBar = new AudioSeekBar(getActivity());

                    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dpToPx(30));

                    progressParams.setMargins(0, 0, 0, 0);

                    seekBar.setLayoutParams(progressParams);
                    seekBar.setMax(2000);

                    seekBar.setOnSeekBarChangeListener(new AudioControlListener(this, 6));
                    infoBar.addView(seekBar);
                    LinearLayout timeRow = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);

                    rowParams.setMargins(0, 0, 0, dpToPx(4));
                    timeRow.setLayoutParams(rowParams);
                    timeRow.setGravity(Gravity.CENTER_VERTICAL);
                    timeRow.setOrientation(LinearLayout.HORIZONTAL);

                    TextView durTv = new TextView(getActivity());
                    durTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    durTv.setPadding(dpToPx(4), 0, dpToPx(4), 0);
                    durTv.setTextColor(-7829368);
                    timeRow.addView(durTv);

                    View spacerView = new View(getActivity());
                    spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                    timeRow.addView(spacerView);

                    TextView subtitleTv = new TextView(getActivity());

                    subtitleTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    subtitleTv.setPadding(dpToPx(4), 0, dpToPx(4), 0);

                    subtitleTv.setTextColor(-7829368);
                    timeRow.addView(subtitleTv);
                    infoBar.addView(timeRow);
                    durationText = durTv;
                    subtitleView = subtitleTv;
                    // The bar stays hidden until updateProgress decides that a seek bar should be
                    // shown.
                    bottomBar2.setVisibility(View.GONE);

                    int tabHeight = getTabHeight();
                    int secondaryHeight = dpToPx(28) + tabHeight;
                    LinearLayout LinearLayoutSpeedControl = createRowLayout(secondaryHeight);
                    innerContainer.addView(LinearLayoutSpeedControl);


                    addControlButtons(LinearLayoutSpeedControl);

                    LinearLayout bottomLayout = createRowLayout(dpToPx(48));

                    bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
                    bottomLayout.addView(highlighter);

                    View middleSpacer = new View(getActivity());

                    middleSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                    bottomLayout.addView(middleSpacer);

                    ReaderSession session = getBookContext();
                    // Speed and sleep timer buttons are created only when their feature flags are
                    // set. Their click handlers are attached later, and only if the buttons exist.
                    int settingsState = AudioSettingsMenu.state;
                    boolean hasSpeed = session.settings2.features().getBoolean("settings-audio-speed");
                    if (hasSpeed) {
                        shuffleButton = createFloatingButton(2131231082);
                        bottomLayout.addView(shuffleButton);
                    }

                    if (getBookContext().settings2.features().getBoolean("audio-sleep-timer-button")) {
                        loopButton = createFloatingButton(2131231089);

                        bottomLayout.addView(loopButton);

                        FragmentActivity ac1 = getActivity();

                        TextView warningText;
                        if (ac1 != null) {
                            warningText = new TextView(ac1);
                            final int dpSize = dpToPx(24);
                            // The height uses the same (tabHeight - 24dp) / 2 + 24dp formula as
                            // the icon buttons, so the timer text lines up with them.
                            final int y = (getTabHeight() - dpSize) / 2 + dpSize;
                            final LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(-2, y);

                            margins.setMargins(0, 0, dpToPx(4), 0);
                            warningText.setLayoutParams(margins);
                            warningText.setGravity(Gravity.CENTER);
                            warningText.setMinWidth(dpToPx(64));
                            warningText.setPadding(dpToPx(8), 0, dpToPx(8), 0);
                            warningText.setTextSize(14.0f);
                            warningText.setTextColor(-7829368);
                            warningText.setVisibility(View.GONE);

                            final Context attrCtx = getActivity();
                            if (attrCtx != null) {
                                // The TypedArray is recycled right after its one resource id is
                                // read.
                                final TypedArray bgStyle = attrCtx.obtainStyledAttributes(
                                        new int[]{android.R.attr.selectableItemBackground});

                                warningText.setBackgroundResource(bgStyle.getResourceId(0, 0));
                                bgStyle.recycle();
                            }
                        } else {
                            warningText = null;
                        }

                        TextView warnTxt = warningText;
                        sleepTimerText = warnTxt;
                        bottomLayout.addView(warnTxt);
                        // This runs after sleepTimerText is assigned, so the visibility update can
                        // see the new view.
                        updateSubtitleVisibility();
                    }

                    innerContainer.addView(bottomLayout);

                } else {
                    LinearLayout mainRow = new LinearLayout(getActivity());
                    int tabHeight = getTabHeight();

                    LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, tabHeight);

                    mainParams.setMargins(0, 0, 0, 0);
                    mainRow.setLayoutParams(mainParams);
                    mainRow.setGravity(Gravity.CENTER);
                    mainRow.setOrientation(LinearLayout.HORIZONTAL);
                    // LayoutTransition animates children of this row when they are added, removed
                    // or change visibility.
                    mainRow.setLayoutTransition(new LayoutTransition());

                    innerContainer.addView(mainRow);

                    View leftContainer;

                    // In right-to-left mode the repeat and highlighter buttons swap sides, because
                    // the container itself stays left-to-right.
                    if (rtlMode) {
                        leftContainer = repeatButton;
                    } else {
                        leftContainer = highlighter;
                    }

                    mainRow.addView(leftContainer);
                    leftContainer.setVisibility(View.VISIBLE);

                    LinearLayout centerPanel = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

                    centerParams.setMargins(0, 0, 0, 0);
                    centerPanel.setLayoutParams(centerParams);
                    centerPanel.setGravity(Gravity.CENTER);
                    centerPanel.setOrientation(LinearLayout.HORIZONTAL);

                    mainRow.addView(centerPanel);
                    addControlButtons(centerPanel);

                    View rightContainer;

                    if (rtlMode) {
                        rightContainer = highlighter;
                    } else {
                        rightContainer = repeatButton;
                    }

                    mainRow.addView(rightContainer);
                    rightContainer.setVisibility(View.VISIBLE);
                }

                if (singleTrack) {
                    if (shuffleButton != null) {
                        shuffleButton.setOnClickListener(new MenuClickListener(this, 1));
                    }

                    if (loopButton != null) {
                        loopButton.setOnClickListener(new MenuClickListener(this, 2));
                    }

                    if (sleepTimerText != null) {
                        sleepTimerText.setOnClickListener(new MenuClickListener(this, 3));
                    }
                } else {
                    if (hasNotes()) {
                        repeatButton.setOnClickListener(new MenuClickListener(this, 0));
                    } else {
                        int visibility;
                        boolean gone = singleTrack || !isRepeatModeAvailable();

                        if (gone) {
                            visibility = View.GONE;
                        } else {
                            // INVISIBLE keeps the button's space in the row, so the centre panel
                            // stays in the same place. GONE drops that space.
                            visibility = View.INVISIBLE;
                        }
                        repeatButton.setVisibility(visibility);
                    }
                }

                if (isRepeatModeAvailable()) {
                    highlighter.setListener(new AudioControlListener(this, 4));
                } else {
                    int visibility;
                    boolean gone = singleTrack || !hasNotes();

                    if (gone) {
                        visibility = View.GONE;
                    } else {
                        // As with the repeat button, INVISIBLE keeps the highlighter's slot, while
                        // GONE collapses it.
                        visibility = View.INVISIBLE;
                    }
                    highlighter.setVisibility(visibility);
                }

                if (!singleTrack) {
                    innerContainer.addView(bottomBar2 = createSpacerLayout(18));
                    LinearLayout bottomBar = bottomBar2;

                    TextView timePlayedTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    textParams.setMargins(0, 0, 0, 0);
                    timePlayedTextView.setLayoutParams(textParams);
                    timePlayedTextView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
                    timePlayedTextView.setTextColor(-7829368);
                    Paint textPaint = timePlayedTextView.getPaint();

                    // The minimum width is the measured width of "00:00" plus both paddings. This
                    // keeps the label from shrinking below a mm:ss width.
                    float textWidth = textPaint.measureText("00:00");
                    int calculatedWidth = (int) Math.ceil(textWidth);
                    int minWidth = calculatedWidth + timePlayedTextView.getPaddingLeft();
                    timePlayedTextView.setMinWidth(minWidth + timePlayedTextView.getPaddingRight());
                    bottomBar.addView(timePlayedTextView);

                    AudioSeekBar mediaSeekBar = new AudioSeekBar(getActivity());
                    seekBar = mediaSeekBar;

                    LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(30));

                    seekParams.weight = 1.0f;
                    seekParams.setMargins(0, 0, 0, 0);
                    mediaSeekBar.setLayoutParams(seekParams);
                    mediaSeekBar.setMax(2000);

                    mediaSeekBar.setOnSeekBarChangeListener(new AudioControlListener(this, 5));
                    bottomBar.addView(mediaSeekBar);

                    TextView totalTimeTextView = new TextView(getActivity());
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    timeParams.setMargins(0, 0, 0, 0);
                    totalTimeTextView.setLayoutParams(timeParams);
                    totalTimeTextView.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
                    totalTimeTextView.setTextColor(-7829368);
                    Paint totalPaint = totalTimeTextView.getPaint();

                    // This uses the same mm:ss minimum width as the played-time label, so both
                    // sides of the seek bar match.
                    float totalWidth = totalPaint.measureText("00:00");
                    int totalWidthInt = (int) Math.ceil(totalWidth);
                    int totalMinWidth = totalWidthInt + totalTimeTextView.getPaddingLeft();
                    totalTimeTextView.setMinWidth(totalMinWidth + totalTimeTextView.getPaddingRight());
                    bottomBar.addView(totalTimeTextView);

                    durationText = timePlayedTextView;
                    subtitleView = totalTimeTextView;
                    bottomBar2.setVisibility(View.GONE);
                }
            }
        }

        BookPosition playerState = buildPlayerState();
        PlaybackState timing = findItem((BookDocument) playerState.first, (Section) playerState.second);

        // Files are queued only when a timing entry exists and reports no extras. A null timing
        // queues nothing.
        if (timing != null && !timing.hasExtras()) {
            AudioDownloadManager cacheManager = getCacheStore();
            cacheManager.queueFiles((BookDocument) playerState.first, (Section) playerState.second);
        }

        applyThemeColors();
        updateAudioState();
    }

    /**
     * Creates the play/pause button with the configured style and size.
     */
    public final void createPlayButton() {
        FragmentActivity activity = getActivity();
        PlaybackButton button = null;
        PlayButtonStyle defaultStyle = null;
        if (activity != null) {
            button = new PlaybackButton(activity);
            StyleSettings styleSettings = getStyleSettings();
            PlayButtonStyle arrowStyle = PlayButtonStyle.ARROW;
            String styleName = styleSettings.getString("audio-play-button-style", "arrow");
            PlayButtonStyle style = styleName != null ? (PlayButtonStyle) PlayButtonStyle.byName.get(styleName) : defaultStyle;
            // Single-track books always use FILLED_CIRCLE. Otherwise the style comes from
            // "audio-play-button-style", which defaults to "arrow".
            button.setButtonStyle(isSingleTrack() ? PlayButtonStyle.FILLED_CIRCLE : style);
            button.setButtonSize(getButtonSize());
            int horizontalBase = dpToPx(4);
            int verticalBase = dpToPx(2);
            int extra;
            // Single-track books add 8dp to both paddings. Each side of the frame is then the
            // button size plus twice the padding, for example size + 2 * 12dp wide.
            if (isSingleTrack()) {
                extra = dpToPx(8);
            } else {
                extra = 0;
            }
            int buttonSizeInPixels = button.getButtonSizeInPixels();
            int vertical = verticalBase + extra;
            int horizontal = horizontalBase + extra;
            // The frame height uses the vertical padding and the width uses the horizontal
            // padding, each added to the button size.
            setupIconButton(button, 14, 10, vertical * 2 + buttonSizeInPixels, horizontal * 2 + buttonSizeInPixels, 0);
            button.applyState(button.getAudioState(), -7829368);
            setSelectableBackground(button);
            button.setPadding(horizontal, vertical, horizontal, vertical);
        }
        audioButtonController = button;
        button.setOnClickListener(new MenuClickListener(this, 11));
    }

    /**
     * Configures a pager's background, page transformer, adapter, current page and scroller.
     */
    public final void setupPager(CustomViewPager pagerView, BookPagerAdapter adapter, BookDocument book) {
        boolean isPrimaryPager = (pagerView == pager);
        boolean isHdImagery = BookDocument.isPictureStory(book);

        // Picture stories in landscape always get a black background, whatever the configured
        // style.
        if (isHdImagery && isLandscape()) {
            pagerView.setBackgroundColor(Color.BLACK);
        } else {
            // In two-pane mode the primary pager uses the "ui.pane1" style and any other pager
            // uses "ui.pane2". Otherwise "ui.background" is used, and -1 is the default when the
            // colour cannot be parsed.
            final String section = (getConfig().paneMode == PaneMode.TWO_PANE)
                    ? (pagerView == pager ? "ui.pane1" : "ui.pane2")
                    : "ui.background";
            final String backgroundColor = getConfig().getStyleValue(section, "background-color");

            final int pgColor = AppUtils.parseColorOrDefault(-1, backgroundColor);
            pagerView.setBackgroundColor(pgColor);
        }
        TransitionType pageTransformClass = TransitionType.SLIDE;

        ViewPagerTransformer viewPagerTransformer = new ViewPagerTransformer();
        viewPagerTransformer.pageMode = pageTransformClass;

        pageTransformer = viewPagerTransformer;
        pagerView.setPageTransformer(false, viewPagerTransformer);

        if (isPrimaryPager) {
            if (book != null && book.hasAudioContent()) {
                PlayerPool pagerSettings = getAppSettings();
                // Despite its name, this flag holds the pool's paused value. Picture-story and
                // audio books are marked paused if they are not already.
                boolean isPlaying = (pagerSettings != null) && pagerSettings.paused;

                if (!isPlaying && (book.isPictureStoryType() || book.isAudio())) {
                    pagerSettings = getAppSettings();
                    if (pagerSettings != null) {
                        pagerSettings.paused = true;
                    }
                }
            }
            // Only the primary pager builds the playback controls, and it does so before its
            // adapter is set and its page is chosen.
            buildPlaybackControls();
        }

        pagerView.setAdapter(adapter);

        int targetPosition = -1;
        if (book != null) {
            Section section = getCurrentSection();
            targetPosition = computeVerseIndex(book, section);
        }

        // With no book, or a negative index, no page is selected. Instead that pager's adapter is
        // marked user-visible and swiping is turned off.
        if (targetPosition >= 0) {
            setPagerSwipeable(pagerView, book);
            // The page is selected without animation.
            pagerView.setCurrentItem(targetPosition, false);
        } else if (isPrimaryPager) {
            pagerAdapter.setUserVisible(true);
            pager.setSwipeable(false);
        } else if (pagerView == secondaryPager) {
            pagerAdapterCopy.setUserVisible(true);
            secondaryPager.setSwipeable(false);
        }

        if (isPrimaryPager) {
            rebuildTabs();
        }

        // Replaces ViewPager's private scroller to set the page scroll duration
        try {
            // If the field cannot be found, accessed or set, the exception is ignored and the
            // pager keeps its own scroller. In that case fieldRef may already be set and scroller
            // may point to an instance that was never installed.
            fieldRef = ViewPager.class.getDeclaredField("mScroller");
            fieldRef.setAccessible(true);

            final DecelerateInterpolator interpolator = new DecelerateInterpolator();
            final DurationScroller fastScroller = new DurationScroller(pagerView.getContext(), interpolator);

            // The duration is assigned both before and after the scroller is stored, and both
            // assignments use 250.
            fastScroller.duration = 250;
            scroller = fastScroller;

            fastScroller.duration = 250;

            fieldRef.set(pagerView, fastScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e2) {
        }
    }

    /**
     * Updates the seek bar and time labels for the current playback position.
     */
    public final void updateProgress() {
        BookPosition playerState = buildPlayerState();
        BookDocument doc = (BookDocument) playerState.first;
        PlayerPool pagerSettings = getAppSettings();
        // Without a player pool the state counts as OFF, and the method returns before touching
        // any view.
        AudioState audioState = (pagerSettings != null) ? pagerSettings.state : AudioState.OFF;
        AudioSeekBar sb = seekBar;

        // Nothing to update without a seek bar, a book or active audio
        if (sb == null || doc == null || audioState == AudioState.OFF) {
            return;
        }

        // Picture stories in landscape have their own progress display
        if (isLandscape() && BookDocument.isPictureStory(doc)) {
            updatePictureStoryProgress(playerState);
            return;
        }

        // bottomBar2 is assigned only in the branch for books that are not single pane, so
        // single-pane layouts never reach the seek bar update below.
        if (bottomBar2 != null) {
            if (shouldShowSeekBar(playerState)) {
                // Position is the current slot's position plus the durations of all earlier slots
                PlayerPool pagerSettings2 = getAppSettings();
                PlayerSlot currentSlot = (pagerSettings2 != null) ? pagerSettings2.getSlot(pagerSettings2.currentIndex) : null;

                long currentPosition = 0;
                if (currentSlot != null) {
                    AudioEngine mediaPlayer = currentSlot.player;
                    if (mediaPlayer != null && mediaPlayer.prepared) {
                        // For a loaded slot, the slot's stored position is reduced by the time
                        // left in its player. For example, position 10000, duration 8000 and
                        // player position 3000 give 10000 - 5000 = 5000. Otherwise the player's
                        // own position is used as it is.
                        currentPosition = currentSlot.loaded
                                ? currentSlot.position - (mediaPlayer.getDuration() - mediaPlayer.getPosition())
                                : mediaPlayer.getPosition();
                    }

                    // Adds the full durations of every earlier slot, so the value is a position
                    // within the whole section. For example, earlier slots of 20000 and 15000 plus
                    // 5000 give 40000.
                    for (int i = 0; i < pagerSettings2.currentIndex; i++) {
                        PlayerSlot s = (PlayerSlot) pagerSettings2.players.get(i);
                        currentPosition += s.duration;
                    }
                }

                long totalDuration = computeDuration((Section) playerState.second);
                // A total of zero or less yields fraction 0 and avoids division by zero. For
                // example, 30000 of 120000 gives 0.25, which is progress 500 on a seek bar whose
                // max is 2000.
                double fraction = (totalDuration > 0) ? (double) currentPosition / totalDuration : 0.0;
                int newProgress = (int) (sb.getMax() * fraction);

                bottomBar2.setVisibility(View.VISIBLE);
                sb.setProgress(newProgress);

                if (durationText != null) {
                    String timeStr = formatTime(currentPosition);
                    durationText.setText(timeStr);
                }

                if (subtitleView != null) {
                    String durationStr = formatTime(totalDuration);
                    subtitleView.setText(durationStr);
                }

            } else {
                bottomBar2.setVisibility(View.GONE);
            }
        }

    }

}
