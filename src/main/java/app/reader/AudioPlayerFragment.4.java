package app.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.AppApplication;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.activity.ReaderActivity;
import app.annotations.AnnotationList;
import app.captions.AudioFile;
import app.captions.DialogButton;
import app.captions.MediaItem2;
import app.captions.ProgressMode;
import app.captions.RecordList;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.captions.TextSize;
import app.css.Declarations;
import app.css.StyleBuffer;
import app.feed.AudioData;
import app.feed.TaggedCallback;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.AudioDownloadManager;
import app.media2.AudioSettingsMenuListener;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.network.AppUtils;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.selection.SelectionState;
import app.settings2.ContentTab;
import app.settings2.ReaderSettings;
import app.feed.ChapterShareManager;
import app.storage.StorageLocation;
import app.theme.ThemeUtils;
import app.ui.MessageInfo;
import app.ui2.AudioSettingsMenu;
import app.ui2.BookPagerAdapter;
import app.ui5.BackgroundTrackingTextView;
import app.ui5.PlaybackButton;
import app.ui5.PlaybackListener;
import app.ui5.SeekBar;
import app.util3.StringUtils;
import app.util3.Translator;
import search.VerseRange;

public class AudioPlayerFragment extends BaseReaderFragment implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {

    public View rootView;
    public AudioData audioData;
    public View paneSeparator;
    public CustomViewPager pager;
    public CustomViewPager secondaryPager;
    public ScriptureReference bookData;
    public BookPagerAdapter pagerAdapter;
    public BookPagerAdapter pagerAdapterCopy;
    public LinearLayout leftPanel;
    public LinearLayout controlBar;
    public LinearLayout audioBar;
    public TextView bookLabel;
    public PlaybackButton audioButtonController;
    public AppCompatImageButton forwardButton;
    public AppCompatImageButton menuButton2;
    public AppCompatImageButton repeatButton;
    public long lastUpdateTime2;
    public View overlayView;
    public View controlsView;
    public View centerControlsView;
    public AppCompatImageButton nextButton2;
    public String pendingReference;
    public AppCompatImageButton speedButton;
    public AppCompatImageButton playButton;
    public TextView titleView;
    public LinearLayout bottomBar2;
    public TabLayout tabLayout;
    public SeekBar seekBar;
    public BookDocument book;
    public TextView durationText;
    public String bookId;
    public TextView subtitleView;
    /**
     * -1 marks the track count as not yet computed.
     */
    public int cachedTrackCount = -1;
    public final HashMap buttonsByKey = new HashMap();
    public final ArrayList pendingItems = new ArrayList();
    public final LinkedHashMap buttonActions = new LinkedHashMap();
    public final HashMap buttonStates = new HashMap();
    public int activeSectionIndex = 0;
    public VerseLabel currentSegment = null;
    public String highlightReference = null;
    public AudioSettingsMenuListener audioEventListener = null;
    public boolean autoPlay = false;
    public VerseRange audioRequest = null;
    public boolean configChanging = false;
    public boolean autoPlay2 = false;

    public final void updateTitle() {
        if (bookLabel != null) {
            // With no current file, the label is blank.
            String text = (getCurrentFile() != null) ? getCurrentFile().name : "";
            bookLabel.setText(text);
        }
    }

    public final void seekToProgress(int progress) {
        Section section = (Section) getPlaybackSource().source;

        if (section != null) {
            AudioEngine audioPlayer = getActiveEngine();
            long duration = computeDuration(section);

            // Dividing as doubles keeps the fraction. Integer division would give 0 for every
            // progress below the maximum. For example, progress 25 of 100 on a duration of 80000
            // seeks to 20000.
            double total = ((double) progress / seekBar.getMax()) * duration;
            // The fractional part is dropped, so the seek lands at or just before the exact
            // proportion.
            int target = (int) total;
            if (audioPlayer != null) {
                audioPlayer.seekTo(target);
            }
            if (durationText != null) {
                String toTime = formatTime(target);
                durationText.setText(toTime);
            }
        }
    }

    public final void setSelectableBackground(View view) {
        Context context = getActivity();
        if (context != null) {
            // The selectable background is resolved from the current theme. A missing attribute
            // gives id 0, which clears the background. The TypedArray is recycled after use, and
            // nothing happens while detached from an activity.
            TypedArray ta = context.obtainStyledAttributes(
                    new int[]{android.R.attr.selectableItemBackground});
            view.setBackgroundResource(ta.getResourceId(0, 0));
            ta.recycle();
        }
    }

    public final ChapterFragment getPrimaryPlayer() {
        ChapterFragment player = null;

        if (pagerAdapter != null) {
            player = pagerAdapter.currentFragment;
        }

        return player;
    }

    @Override
    public final void showTopDivider() {
        // The divider stays hidden while the single-track controls are showing
        if (isSingleTrack() && isControlsShowing()) {
            View divider = topDivider;
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            super.showTopDivider();
        }
    }

    public final ChapterFragment getSecondaryPlayer() {
        ChapterFragment player = null;

        if (pagerAdapterCopy != null) {
            player = pagerAdapterCopy.currentFragment;
        }

        return player;
    }

    public final void openSection(String s, boolean play) {
        if (play) {
            PlayerPool playerPool = getAudioPlayer();
            // After this block the pool, if one exists, always has paused set to true.
            if (playerPool == null || !playerPool.paused) {
                playerPool = getAudioPlayer();
                if (playerPool != null) {
                    playerPool.paused = true;
                }
            }

            pendingReference = s;
            showAndInitialisePlayer(true);
        } else {
            // Without an active engine, a request that does not start playback does nothing.
            if (getActiveEngine() != null) {
                MediaExportHandler contentSource = getPlaybackSource();
                PlaybackState item = BaseReaderFragment.findItem((BookDocument) contentSource.host, (Section) contentSource.source);
                if (item != null) {
                    VerseLabel selectedSegmentTiming = item.getExtras().findByReference(s);
                    if (selectedSegmentTiming != null) {
                        // Any pending segment is dropped so the explicitly chosen one plays
                        // instead.
                        clearPendingSegment();
                        playSegment(getActiveEngine(), selectedSegmentTiming);
                    }
                }
            }
        }
    }


    public final String resolveVerseText(Section section, PlaybackState playback) {
        ItemList map = playback.getExtras();
        String verseRef = section.firstVerse();
        boolean hasDirectVerseRef = StringUtils.isNotBlank(verseRef);
        VerseLabel segment = currentSegment;
        if (segment != null) {
            verseRef = segment.label();
        }
        // A verse number wins at once. For example, a label of "3-5a" returns "3-5" once
        // everything but digits and minus signs is stripped.
        if (StringUtils.startsWithDigit(verseRef)) {
            return StringUtils.keepDigitsAndMinus(verseRef);
        }
        // The current segment's label replaces the section's first verse, but references are
        // followed only when the section itself had a non-blank first verse. Otherwise a
        // non-numeric label is returned unchanged.
        if (hasDirectVerseRef) {
            // Follow the references until one starts with a verse number
            while (StringUtils.isNotBlank(verseRef) && !StringUtils.startsWithDigit(verseRef)) {
                VerseLabel entry = map.findItem(verseRef);
                // A reference with no entry ends the chain with "".
                verseRef = (entry != null) ? entry.label() : "";
                if (StringUtils.startsWithDigit(verseRef)) {
                    verseRef = StringUtils.keepDigitsAndMinus(verseRef);
                }
            }
        }
        return verseRef;
    }

    public final int getPlayIconResource() {
        // A dedicated icon is used only when exactly one audio menu id is enabled, and which one
        // depends on whether that id is 6001.
        if (AudioSettingsMenu.enabledMenuIds(getSession()).length == 1) {
            if (AudioSettingsMenu.enabledMenuIds(getSession())[0] == 6001) {
                return 2131231089;
            } else {
                return 2131231082;
            }
        }

        return 2131231035;
    }

    public final void selectVerse(Section verse) {
        getSession().selectSection(verse);
    }

    public final int getPlayerTextColor() {
        BookDocument page = hasReaderState() ? getCurrentFile() : null;
        ReaderSettings config = getConfig();
        // HTML5 modules, and picture stories shown in landscape, always get black. Otherwise the
        // configured background colour is used, with white as the fallback.
        if (page != null && (page.isHtml5Module() || (BookDocument.isPictureStory(page) && isLandscape()))) {
            return Color.BLACK;
        }
        return config != null ? AppUtils.parseColorOrDefault(Color.WHITE, config.getBackgroundColor()) : Color.WHITE;
    }

    /**
     * The requested height is clamped between 0 and the panel height minus the separator. For
     * example, with a 1000 px panel and a 20 px separator, a request of 1200 becomes 980.
     */
    public final boolean resizeVertical(int newHeightPx) {
        int minChapterHeight = 0;

        int newheight = Math.max(minChapterHeight, newHeightPx);
        int totalHeight = leftPanel.getMeasuredHeight();
        int maxChapterHeight = totalHeight - paneSeparator.getMeasuredHeight();
        newheight = Math.min(newheight, maxChapterHeight);

        LinearLayout.LayoutParams frontParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
        // MATCH_PARENT is treated as the full panel height when comparing against the request.
        int currentHeight = frontParams.height == LinearLayout.LayoutParams.MATCH_PARENT
                ? totalHeight
                : frontParams.height;

        int copyHeight = secondaryPager.getMeasuredHeight();
        // Block growing while the secondary pager is hidden
        if (copyHeight < 1 && newheight > currentHeight) {
            return false;
        }

        // This fails only if the panel is shorter than the separator and the clamp went negative.
        // In that case the pager keeps its old height.
        if (newheight >= minChapterHeight) {
            frontParams.height = newheight;
            // Weight 0 makes the explicit height take effect, and weight 1 gives the secondary
            // pager whatever space remains.
            frontParams.weight = 0;
        }

        LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        copyParams.weight = 1;
        secondaryPager.setLayoutParams(copyParams);

        updateSliderSize();
        pager.setLayoutParams(frontParams);
        layoutSeparator(frontParams.height);
        return true; // resize was applied
    }

    /**
     * Works like resizeVertical, but for widths.
     */
    public final boolean resizeHorizontal(int newWidthPx) {
        int newWidthPx2 = Math.max(0, newWidthPx);
        int totalWidth = leftPanel.getMeasuredWidth();
        int maxChapterWidth = totalWidth - paneSeparator.getMeasuredWidth();
        newWidthPx2 = Math.min(newWidthPx2, maxChapterWidth);

        LinearLayout.LayoutParams frontParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
        int currentWidth = frontParams.width == LinearLayout.LayoutParams.MATCH_PARENT
                ? totalWidth
                : frontParams.width;

        int copyWidth = secondaryPager.getMeasuredWidth();
        if (copyWidth < 1 && newWidthPx2 > currentWidth) {
            return false;
        }

        if (newWidthPx2 >= 0) {
            frontParams.width = newWidthPx2;
            frontParams.weight = 0;
        }

        LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        copyParams.weight = 1;
        secondaryPager.setLayoutParams(copyParams);

        updateSliderSize();
        pager.setLayoutParams(frontParams);
        int width = frontParams.width;
        // In right-to-left layout the separator is measured from the other edge. For example, an
        // 800 px panel with a 300 px pager puts it at 500.
        if (isRtlLayout()) width = leftPanel.getMeasuredWidth() - frontParams.width;
        layoutSeparator(width);
        return true;
    }

    public final MediaExportHandler moveToNextVerse() {
        Section current = getCurrentSection();
        ReaderSession state = getSession();
        BookModel book = getQueue();
        BookDocument page = getCurrentFile();
        MediaExportHandler result = null;

        if (current != null) {
            List verses = state.getSectionList(page);
            if (verses != null) {
                // A locked section jumps to the first section in the list. If the current section
                // is missing from the list, indexOf gives -1, so the first entry is chosen as
                // well. An empty list gives null, which falls through to the next document.
                Section next = current.locked
                        ? (!verses.isEmpty() ? (Section) verses.get(0) : null)
                        : (verses.indexOf(current) < verses.size() - 1
                        ? (Section) verses.get(verses.indexOf(current) + 1) : null);
                if (next != null) {
                    result = new MediaExportHandler(page, book, next);
                }
            }
            // At the end of a document, playback moves to the next one, starting on its intro page
            // if it has front matter. The session's active book is switched before the handler is
            // built.
            if (result == null) {
                BookDocument nextFile = book.nextSection(page);
                if (nextFile != null) {
                    state.setActiveBook(nextFile);
                    result = new MediaExportHandler(nextFile, book, nextFile.hasFrontMatter() ? nextFile.getIntroPage() : nextFile.firstPage());
                }
            }
        }

        // Loading the chapter into the page cache happens only when a target was found. A null
        // return means there is no current section or the end of the queue was reached.
        if (result != null) {
            DataManager tabMgr = getPageCache();
            tabMgr.loadChapter((BookModel) result.controller, (BookDocument) result.host, (Section) result.source, true);
        }

        return result;
    }

    /**
     * State is recorded only for buttons registered in buttonActions. A wrapper container from
     * buttonsByKey is shown or hidden in place of the bare button. GONE frees the space in the
     * layout.
     */
    public final void setButtonVisible(AppCompatImageButton button, boolean isVisible) {
        if (button != null) {
            if (buttonActions.containsKey(button)) {
                buttonStates.put(button, isVisible);
            }
            View container = (View) buttonsByKey.get(button);
            if (container == null) {
                container = button;
            }

            container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a section to its pager position. When the section list has as many entries as the
     * document has pages, the section's own index is used; otherwise its position in the list is
     * used. A null or locked section starts from 0. Front matter shifts every position by one for
     * the intro page.
     */
    public final int computeVerseIndex(BookDocument verse, Section secondary) {
        int position = 0;
        if (secondary != null && !secondary.locked) {
            List verseList = getSession().getSectionList(verse);
            if (verseList != null) {
                position = (verseList.size() == ((ArrayList) verse.getPages()).size()) ? secondary.index : verseList.indexOf(secondary);
            }
            if (verse.hasFrontMatter()) ++position;
        }

        BookModel book = getSession().getBookModel(verse);

        if (shouldShowAudio()) {
            int offset = book.offsetOf(verse);
            position += offset;

            // In audio mode the position is mirrored across the whole model. For example, with
            // pageCount 10 and position 2, the result is 10 - 2 - 1 = 7.
            if (book.defaultStyle.isRightToLeft()) {
                int total = book.pageCount;
                return (total - position - 1);
            } else {
                return position;
            }
        }

        if (book.defaultStyle.isRightToLeft()) {
            // The track count is computed only while it is negative, and this method never resets
            // it. Later calls reuse the first document's count.
            if (cachedTrackCount < 0) {
                cachedTrackCount = countTracks(verse);
                if (verse.hasFrontMatter()) cachedTrackCount++;
            }
            int count = cachedTrackCount;
            position = count - position - 1;
            return position;
        }
        return (position);
    }

    public final void startSharing(int mediaType) {
        ChapterFragment primaryPlayer = getActivePane();
        if (primaryPlayer != null) {
            if (mediaType == 2) {
                Translator localizer = Translator.INSTANCE;
                String title;
                switch (mediaType) {
                    case 1:
                        title = localizer.translate("Share_Audio");
                        break;
                    case 2:
                        title = localizer.translate("Share_Video");
                        break;
                    default:
                        title = "";
                }

                String message;
                switch (mediaType) {
                    case 1:
                        message = localizer.translate("Audio_Creating_Audio");
                        break;
                    case 2:
                        message = localizer.translate("Video_Creating_Video");
                        break;
                    default:
                        message = "";
                }

                MessageInfo dialog = new MessageInfo(title, message);
                // Only sharing with media type 2 shows an indeterminate progress dialog that can
                // be cancelled.
                dialog.progress = ProgressMode.INDETERMINATE;
                dialog.buttons = EnumSet.of(DialogButton.CANCEL);
                dialog.listener = new FragmentCallback(this, 12);
                postBarActionDeferred(dialog);
            }

            // The selection is read before clearSelection, which would otherwise discard it.
            ScriptureReference verseRange = primaryPlayer.getSelectedReference();
            primaryPlayer.clearSelection();

            Section audioSection = (Section) getPlaybackSource().source;
            MediaExportHandler handler = new MediaExportHandler();
            handler.host = this;
            handler.controller = verseRange;
            handler.source = audioSection;
            handler.mediaType = mediaType;
            loadContent(audioSection.metadata, handler);
        }

        // Panels are hidden even when there is no active pane.
        hidePanels();
    }

    @Override
    public final void onBarStyleApplied() {
        ReaderSettings t = getConfig();
        int bgColor = AppUtils.parseColorOrDefault(Color.WHITE, t.getBackgroundColor());
        // The root takes getPlayerTextColor, while the pagers take the plain background colour.
        rootView.setBackgroundColor(getPlayerTextColor());
        pager.setBackgroundColor(bgColor);
        View copyView = secondaryPager;
        if (copyView != null) copyView.setBackgroundColor(bgColor);
        applyThemeColors();
        updateSeparatorColors(false);
        applyTextColors();
        applyGradientBackground(topDivider);
        applyTabColors();
        applyBarColors();
        requestInsets();

        ChapterFragment primary = getPrimaryPlayer();
        if (primary != null) primary.onBarStyleApplied();
        ChapterFragment secondary = getSecondaryPlayer();
        if (secondary != null) secondary.onBarStyleApplied();

        // The current segment is shown again so its highlight is drawn in the new colours.
        VerseLabel segment = currentSegment;
        if (segment != null) {
            showSegment(0, segment);
        }
        updateAudioState(pager);
        updateAudioState(secondaryPager);
        refreshControls();
    }

    public final TextSize getAudioButtonSize() {
        SettingsList settings = getVerseSettings();
        String value = settings.getString("audio-play-button-size", "normal");
        TextSize size = value != null ? (TextSize) TextSize.BY_VALUE.get(value) : null;
        // A single track always gets the large button. An unknown setting value gives null.
        return isSingleTrack() ? TextSize.LARGE : size;
    }

    public final void shareVerse() {
        // When activeSectionIndex is positive, both the share features and the current location
        // come from the playlist model rather than the queue.
        BookModel pageList = activeSectionIndex > 0 ? getPlaylistModel() : getQueue();
        SettingsList settings = pageList.features;
        BookModel activemodel = activeSectionIndex > 0 ? getPlaylistModel() : getQueue();
        Section section = (Section) getSession().getCurrentLocation(activemodel, getCurrentFile()).source;
        if (section != null && section.isPlayable()) {
            AnnotationList annotationList = new AnnotationList();
            boolean allowShareText = settings.getBoolean("bc-allow-share-text");
            Translator localizer = Translator.INSTANCE;
            if (allowShareText) {
                SelectionState selection = getSession().settings2.getCurrentSelection();
                boolean hasSelection = (selection != null) && selection.range.hasContent();
                // Entries 100, 101 and 102 are added only for features switched on. The text
                // entry's icon depends on whether the selection has content.
                annotationList.addTextNote(100, hasSelection ? 2131231006 : 2131231005, localizer.translate("Share_Text"));
            }

            if (settings.getBoolean("bc-allow-share-audio")) {
                annotationList.addTextNote(101, 2131231094, localizer.translate("Share_Audio"));
            }

            if (settings.getBoolean("bc-allow-share-video")) {
                annotationList.addTextNote(102, 2131231036, localizer.translate("Share_Video"));
            }

            ChapterShareManager listener = new ChapterShareManager((ReaderActivity) getActivity(), getSession());
            listener.host = ((ReaderActivity) getActivity()).getContentView();
            ((ReaderActivity) getActivity()).getCurrentPage();
            listener.addAnnotation(annotationList, getBottomBarContainer());
        } else if (settings.getBoolean("bc-allow-share-text")) {
            ChapterFragment primaryPlayer = getActivePane();
            if (primaryPlayer != null) {
                primaryPlayer.shareText(primaryPlayer.getSelectedText());
                primaryPlayer.clearSelection();
                AudioPlayerFragment viewer = ((BaseReaderActivity2) primaryPlayer.activity).getBookViewer();
                if (viewer != null) viewer.hidePanels();
            }
        }
    }

    public final MediaExportHandler getPreviousVerse() {
        Section current = getCurrentSection();
        ReaderSession state = getSession();
        BookModel book = getQueue();
        BookDocument page = getCurrentFile();
        BookDocument prevFile = null;
        MediaExportHandler result = null;

        if (current != null) {
            if (!current.locked) {
                List verses = state.getSectionList(page);
                if (verses != null) {
                    int index = verses.indexOf(current);
                    // At index 0, or when the section is missing from the list (-1), playback goes
                    // to the intro page if there is one. Otherwise it drops to the last verse of
                    // the previous document.
                    if (index > 0) {
                        result = new MediaExportHandler(page, book, (Section) verses.get(index - 1));
                    } else if (page.hasFrontMatter()) {
                        result = new MediaExportHandler(page, book, page.getIntroPage());
                    }
                }
            }
            if (result == null) {
                AbstractList books = book.books;
                int index = books.indexOf(page);
                // If the page is the first in the model or is not in it, there is no previous file
                // and the result stays null.
                if (index > 0) {
                    prevFile = (BookDocument) books.get(index - 1);
                }
                if (prevFile != null) {
                    state.setActiveBook(prevFile);
                    Section lastVerse = prevFile.lastVerse();
                    result = new MediaExportHandler(prevFile, book, lastVerse);
                }
            }
        }

        if (result != null) {
            DataManager tabMgr = getPageCache();
            tabMgr.loadChapter((BookModel) result.controller, (BookDocument) result.host, (Section) result.source, true);
        }

        return result;
    }

    /**
     * The order matters here. Menus are closed, the audio source is checked for availability, the
     * FCBH file name is resolved, and the pool is emptied before new slots are added. The first
     * slot is then prepared.
     */
    public final void showAndInitialisePlayer(boolean autoPlay) {
        ReaderSession session = this.getSession();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.booleanToString(autoPlay));

        // Clear the selection and hide menus
        ChapterFragment primaryPlayer = getActivePane();
        if (primaryPlayer != null) primaryPlayer.clearSelection();
        hidePanels();
        hideBar();

        // Find the audio for the current section
        MediaExportHandler contentSource = getPlaybackSource();
        Section section = (Section) contentSource.source;
        PlaybackState item = BaseReaderFragment.findItem((BookDocument) contentSource.host, section);
        // With no playback item, the controls are reset and nothing is started.
        if (item == null) {
            clearStatusText();
            resetAudioControls();
            return;
        }

        // With several files, availability is checked against the first one only.
        MediaItem2 audioSource = resolveAudioSource(item.hasMultipleFiles() ? (AudioFile) ((ArrayList) item.getSegments()).get(0) : item.getPrimaryTiming());
        ResourceType audioType = (audioSource != null) ? audioSource.type : ResourceType.NONE;
        ReaderSettings config = getConfig();
        SettingsList cache = config.getCache();
        String storedLocation = cache.getString("audio-storage-location-webm", "");
        StorageLocation location = storedLocation != null ? (StorageLocation) StorageLocation.BY_VALUE.get(storedLocation) : null;
        int timeout = (location == StorageLocation.MEDIA_STORE && session.resolveAllLinks()) ? 502 : 500;
        // When the source is not available, initialisation stops before any state is changed.
        if (!getBaseView().ensureAvailable(session, audioSource, 201, timeout))
            return;

        // Look up the FCBH audio file name
        if (audioType == ResourceType.FCBH) {
            BookModel book = this.getQueue();
            AppApplication application = getAppApplication();
            TaggedCallback lifecycle = (application != null) ? application.lifecycle : null;
            String audioId = audioSource.id;
            String hymnFileName;

            // Commentary sections are looked up by their reference prefix first
            if (section.hasCommentary()) {
                BookDocument page = (BookDocument) contentSource.host;
                PlaybackState sectionAudio = section.metadata;
                ScriptureReference prefix = (sectionAudio != null ? sectionAudio.sourceRef : null).prefix;
                lifecycle.ensureLoaded();
                String key = TaggedCallback.keyForReference(book, page, prefix);
                hymnFileName = TaggedCallback.resolveFileName((String) ((HashMap) lifecycle.entries).get(key), audioId);
            } else {
                hymnFileName = null;
            }

            // Fall back to the lookup by chapter number
            if (hymnFileName == null) {
                BookDocument page = (BookDocument) contentSource.host;
                int chapterNumber = section.number;
                lifecycle.ensureLoaded();
                String key = TaggedCallback.keyForChapter(book, page, chapterNumber);
                hymnFileName = TaggedCallback.resolveFileName((String) ((HashMap) lifecycle.entries).get(key), audioId);
            }

            if (hymnFileName != null) {
                item.getPrimaryTiming().fileName = hymnFileName;
            }
        }

        if (!item.hasSegments()) {
            AudioDownloadManager manager = getCacheStore();
            manager.queueFiles((BookDocument) contentSource.host, (Section) contentSource.source);
        }

        currentSegment = null;
        // With an active book id, highlights stop only for an item without a label. Without one,
        // they stop whenever the item has segments.
        if (StringUtils.isNotBlank(session.activeBookId)) {
            if (!StringUtils.isNotBlank(item.label)) stopHighlights();
        } else if (item.hasSegments()) {
            stopHighlights();
        }

        PlayerPool playerPool = getAudioPlayer();
        if (playerPool != null) {
            // The pool is emptied and its counters are zeroed so that tracks from the previous
            // section cannot play. Slots are then appended in file order.
            playerPool.slots.clear();
            playerPool.currentIndex = 0;
            playerPool.playedTime = 0L;
            playerPool.lastPosition = 0L;
        }

        if (item.hasLabel()) {
            if (autoPlay) updateAudioButtons(AudioState.PREPARING);

            PlayerPool pool = getAudioPlayer();
            if (pool != null) {
                // Fill the playlist with the section's audio files
                if (item.hasMultipleFiles()) {
                    for (Object segment : (ArrayList) item.getSegments()) {
                        PlayerSlot slot = pool.addSlot();
                        slot.info = (AudioFile) segment;
                        slot.item = item;
                    }
                } else if (item.hasPrimaryLabel()) {
                    PlayerSlot slot = pool.addSlot();
                    slot.info = item.getPrimaryTiming();
                    slot.item = item;
                    Log.d("AB-Audio", "Added playlist audio: filename='" + slot.info.fileName + "', audioSection=" + StringUtils.booleanToString(item.hasSource()));
                }
            }

            PassageLoader onPrepared = new PassageLoader(this, section, autoPlay, 0);
            // currentIndex was just reset to 0, so this is the first slot added.
            PlayerSlot activeSlot = (playerPool != null) ? playerPool.getSlot(playerPool.currentIndex) : null;

            // Load the first slot as the active player
            if (activeSlot != null) {
                prepareTrack(activeSlot, onPrepared);
            }
        }
        // Without audio, run the player for a fixed duration
        else {
            // Without labelled audio, the engine runs for the item's floor, or 5000 when no floor
            // is set. Its position listener and completion callback drive the section instead of
            // an audio file.
            long duration = item.isFloorUnset() ? 5000L : item.floor;

            AudioEngine audioPlayer = loadRawAudio(duration);
            if (audioPlayer != null) {
                audioPlayer.setCompletionListener(new FragmentCallback(this, 2));
            }

            if (audioPlayer != null) {
                try {
                    audioPlayer.positionListener = new PositionListener(this, duration);
                    audioPlayer.start();

                } catch (Exception e) {
                    // If starting fails, the engine is released and no completion callback
                    // follows.
                    audioPlayer.release();
                }
            }
        }
    }

    public final void addLanguageButton(LinearLayout container, BackgroundTrackingTextView button, String key) {
        String bgName = getConfig().getBackgroundColorName();
        String bgValue = "#FFFFFF";
        if (StringUtils.isNotBlank(key)) {
            ReaderSettings t = getConfig();
            StyleBuffer langStyle = t.styleSheet.getValue(key);
            // A blank key keeps the white default. A key with no style entry yields "".
            bgValue = langStyle != null ? t.resolveStyleValue(((Declarations) langStyle.target).getValue("background-color"), bgName) : "";
        }

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(bgValue));
        background.setCornerRadius(5.0f);
        background.setStroke(1, ThemeUtils.isDarkTheme(bgName) ? -1 : -7829368);
        button.setBackground(background);
        // The tag carries the key as an integer for the shared click listener.
        button.setTag(StringUtils.parseIntSafe(key));
        container.addView(button);
        button.setOnClickListener(new MenuClickListener(this, 26));
    }

    public final BitmapDrawable createFlagDrawable(ContentTab tab) {
        // A square flag of 24 dp is preferred, with the latest entry used when no exact size
        // exists.
        int flagWidth = dpToPx(24);
        int flagHeight = flagWidth;
        RecordList flags = tab.tabPage;
        ResourceEntry flag = flags.findByIds(flagWidth, flagHeight);
        flag = flag != null ? flag : flags.findLatest();
        Bitmap bmp = AppUtils.loadAssetBitmap(getAssetManager(), flag.path);
        return new BitmapDrawable(getResources(), bmp);
    }

    public final void selectTab() {
        ChapterFragment primaryPlayer = getActivePane();

        int sectionIndex = findSectionTabIndex();
        if (primaryPlayer != null) {
            boolean isContentRefreshed = primaryPlayer.isWebViewReady();
            // Tab 0 is never selected here, and nothing happens until the pane's web view is
            // ready.
            if (isContentRefreshed && sectionIndex > 0 && tabLayout != null) {
                ScriptureReference verseSelection = primaryPlayer.getSelectedReference();
                TabLayout.Tab tab = tabLayout.getTabAt(sectionIndex);
                if (verseSelection != null && tab != null) {
                    // bookData is set before tab.select(), which notifies tab listeners.
                    bookData = verseSelection;
                    tab.select();
                }
            }
        }
    }
}
