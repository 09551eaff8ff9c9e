package app.main;

import app.ui.BaseFragment;
import app.ui.SettingsListFragment;
import app.reader.ContentListener;
import app.reader.BackListener;
import app.reader.LayoutListener;
import app.reader.BackPressListener;
import app.reader.ToolbarListener;
import app.reader.ThemeListener;
import app.reader.TextSizeListener;
import app.reader.BookListener;
import app.reader.NavigationListener;
import app.reader.AnnotationListener;
import app.reader.ChapterListener;
import app.reader.VerseListener;
import app.reader.ColorListener;
import app.reader.AudioPlayerFragment;
import app.reader.ContentsFragment;
import app.reader.CompareVersesFragment;
import app.reader.DownloadFragment;
import app.reader.ImageAudioFragment;
import app.reader.SearchFragment;
import app.reader.popup.PopupListener;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.reader2.ScriptureReference;
import app.reader2.ReaderSession;
import app.reader2.BookModel;
import app.reader2.BookDocument;
import app.reader2.Section;
import app.source.SourceReference;
import app.settings2.ReaderSettings;
import app.settings2.Pane;
import app.settings2.PanelEntry;
import app.settings2.FontScope;
import app.html.PaneMode;
import app.css.StyleBuffer;
import app.xml.XmlBuilder;
import app.history.HistoryList;
import app.history.HistoryEntry;
import app.util3.IdentifiedString;
import app.util3.Translator;
import app.util3.StringUtils;
import app.network.AppUtils;
import app.network.AppStorage;
import app.ui2.AudioSettingsMenu;
import app.plan.PlanSetup;
import app.plan.PlanGroup;
import app.plan.ItemList;
import app.plan.Section2;
import app.plan.Schedule;
import app.plans.PlanListener;
import app.plans.PlanSetupFragment;
import app.download.ui.DownloadItem;
import app.media2.AudioSettingsMenuListener;
import app.ui4.FileManager;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.ui3.ActionListener;
import app.books.export.ExportListener;

public abstract class      BaseReaderActivity2
            extends BaseReaderActivity
                 implements
            ContentListener,
            StateHolder,
            ViewPager.OnPageChangeListener,
            BackListener,
            LayoutListener,
            AudioSettingsMenuListener,
            BaseFragment,
            BackPressListener,
            ToolbarListener,
            ThemeListener,
            TextSizeListener,
            ActionListener,
            ExportListener,
            NavigationView.OnNavigationItemSelectedListener,
            BookListener,
            ReaderCallbacks,
            PopupListener,
            NavigationListener,
            AnnotationListener,
            ChapterListener,
            VerseListener,
            ColorListener,
            PlanListener
{
    /**
     * Minute choices for the audio timer. 0 means no timer, since updateAudioTimer counts down
     * only for values above 0.
     */
    public static final int[]    TIMER_OPTIONS       = { 0, 1, 5, 10, 15, 20, 30, 40 };
    public                 PlanSetup downloadState     = null;
    public                 String    bookId;
    // Audio timer
    public final           Handler   mainHandler   = new Handler(Looper.getMainLooper());
    public                 AudioTimerTask audioTimerTask = null;
    public                 CustomisedWebView webView;

    public                 View      contentView;
    public                 int       currentMenuIndex = 0;
    public      TextView                    titleView, subtitleView, actionTextView;

    public final           HashMap   pendingActions      = new HashMap();
    public final           HashMap   pendingArgs         = new HashMap();

    /**
     * Returns true when the back press was consumed here. A pending request is cancelled first,
     * then an open drawer is closed. After that the current navCode may handle it. Only if none of
     * these consumes it does the schedule step below run.
     */
    @Override
    public final boolean    isCustomBackEnabled()
    {
        final int               i;
        AudioPlayerFragment     bookViewer;
        DownloadFragment        downloadView;
        ReaderSettings          settings;
        boolean                 result = true;

            // i keeps the navigation code seen on entry. The schedule comparison further down uses
            // this value even if navCode changes meanwhile.
            i = navCode;
        if (! hasPendingRequest())
        {
            if ((drawerLayout == null) || (! drawerLayout.isDrawerOpen(GravityCompat.START)))
            {
                FragmentManager fragmentManager;

                result = false;
                if (StringUtils.isNotBlank(getSettings().featureFlags.getString("transaction-pin", "")))
                {    // When the 'transaction pin' is set, pop all the frames to that index.
                    fragmentManager = getSupportFragmentManager();
                    // Popping after the state is saved would throw. In that case the pin is kept,
                    // result stays false, and the ordinary back handling below runs instead.
                    if (! fragmentManager.isStateSaved())
                    {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the transaction named by the pin
                        // is popped along with everything above it.
                        fragmentManager.popBackStackImmediate(getSettings().featureFlags.getString("transaction-pin", ""), 1);
                        if ((settings = getSettings()) != null)
                            settings.featureFlags.remove("transaction-pin");
                        navCode = 0;
                            onPageRefresh();
                        result = true;
                    }
                }
                else
                if (i == 91)
                {
                    getState().clearChapterLinks();

                    if ((bookViewer = getBookViewer()) != null)
                    {
                        bookViewer.resetPagers();
                    }
                }
                else
                if (i == 3)
                {
                    final int             textDirection;

                    // Apply the current text direction.
                    textDirection = getLayoutDirection();
                    // The direction is set on the decor view before the margins are computed, so
                    // the check below sees the direction just applied.
                    getWindow().getDecorView().setLayoutDirection(textDirection);
                    refreshLayoutDirection();

                    final int marginPixelsSmall = AppUtils.dpToPx(BaseReaderActivity2.this,  1);
                    final int marginPixelsLarge = AppUtils.dpToPx(BaseReaderActivity2.this, 10);

                    final boolean isRightToLeft = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    // The larger margin goes on the right in left-to-right layouts and on the left
                    // in right-to-left ones.
                    final int marginLeft = (isRightToLeft ? marginPixelsLarge : marginPixelsSmall);
                    final int marginRight = (isRightToLeft ? marginPixelsSmall : marginPixelsLarge);

                    if (titleView != null)
                        titleView.setPadding(marginLeft, 0, marginRight, 0);
                    if (subtitleView != null)
                        subtitleView.setPadding(marginLeft, 0, marginRight, 0);

                    refreshWindowFlags();
                    // The flag is added or cleared every time, so turning the preference off takes
                    // effect here too.
                    if (getPrefsStore().getBoolean("keep-screen-on", false))
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    applyPlaybackSpeed();

                    ((AppApplication)getApplicationContext()).getSpeechHelper().refresh();

                    getState().clearChapterLinks();

                    if ((bookViewer = getBookViewer()) != null)
                    {
                        bookViewer.resetPagers();
                    }
                }
                else
                if ((i == 5) || (i == 11) || (i == 12))
                {    // Send the app to the background.
                    moveTaskToBack(true);
                    result = true;
                }
                else
                if (i == 75)
                {
                    // Back is consumed here only when no book viewer is showing. Otherwise result
                    // stays false and the schedule step runs.
                    if (getBookViewer() == null)
                    {
                        removeCurrentFragment();
                        restoreCurrentPage(true);
                        result = true;
                    }
                }
                else
                if (i == 81)
                {
                    if (getBookViewer() == null)
                    {
                        removeCurrentFragment();
                        openBookViewer();
                        result = true;
                    }
                }
                else
                if ((i == 71) && ((downloadView = getDownloadsFragment()) != null))
                {
                         // Back is consumed only while some track is flagged. With nothing
                         // flagged, result stays false.
                         if ((downloadView.items != null) && (downloadView.items.hasFlaggedTrack()))
                    {    // Deselect all playlist checkboxes.
                        downloadView.executeScript("deselectAllCheckboxes();");

                        // Only checkable items are cleared, which keeps the item list in step with
                        // the page after the script runs.
                        for (DownloadItem nextItem : downloadView.items)
                        {
                            if (nextItem.checkable)
                                nextItem.selected = false;
                        }

                        onPageRefresh();
                        result = true;
                    }
                }
            }
            else
            {    // Close the side menu
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
        else
            cancelSearch();

        if (! result)
        {
            // Playback is paused and the keyboard hidden before the view changes or the activity
            // finishes.
            pausePlayer();

            Fragment _fragment;
            View view;
            InputMethodManager im;
            if ((_fragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame)) != null)
            {
                im = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                if ((view = _fragment.getView()) != null)
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            IdentifiedString record;

            record = getSchedule().peek();
            // An empty schedule yields -1, so the check passes only when the code is also -1. When
            // the top entry does not match, false is returned.
            if (i == (record != null ? record.code : -1))
            {    // When we match the current view, pop the current view
                // The first pop drops the current view. The second takes the previous one, because
                // reopening a view records it again. showContentsScreen pushes 51 itself, and case
                // 2 adds its entry by hand.
                getSchedule().pop();
                    record = getSchedule().pop();
                if (record != null)
                {
                    // Restore the previous view.
                    switch (record.code)
                    {
                        case 2  :
                            Schedule schedule = getSchedule();
                            IdentifiedString searchEntry = new IdentifiedString();
                            searchEntry.code = 2;
                            schedule.entries.add(searchEntry);
                            super.showFragment(new SearchFragment(), "Search");
                            onPageRefresh();
                            break;
                        case 9  : showFeed(record.label); break;
                        case 53 :
                            ScriptureReference topicReference = new ScriptureReference(record.label);
                            BookModel topicBook = getState().findBookByName(topicReference.prefix);
                            String topicBookName = topicReference.book;
                            openTopicalGuide(topicBook.sections.findSection(topicBookName));
                            break;
                        case 71 :
                            String message = record.label;
                            if ((downloadView = getDownloadsFragment()) != null)
                                downloadView.setStatusMessage(message);
                            break;
                        case 50 : openRequestedPage(new ScriptureReference(record.label)); break;
                        case 51 : showContentsScreen(record.label); break;
                        case 80 : showPlans(); break;
                        case 81 : openHistoryItem(record); break;
                        default : break;
                    }

                    // Store the navigation code.
                    navCode = record.code;

                    onPageRefresh();
                    return true;
                }
                else
                {
                    // No earlier view remains, so back closes the activity.
                    finish();
                    return true;
                }
            }
        }

        return result;
    }

    public final void    persistHistory()
    {
        AppApplication                app = (AppApplication)getApplicationContext();
        ImageUrlCallback        helper = app.getAppHelper();
        String                  filePath = helper.getHistoryPath();
        HistoryList             list;

               // An empty list deletes the file only when lineEnded is set. Otherwise the existing
               // file is left as it is.
               if ((list = helper.getHistory().getEntries()) != null)
        {
            if (! list.isEmpty())
            {
                ArrayList               entries;
                StyleBuffer         document = new XmlBuilder(1);
                StringBuilder           buffer = (StringBuilder)document.buffer;
                DateFormat              dateFormat;
                HistoryEntry            nextEntry;

                    entries  = helper.getHistory().getEntries();
                // The shared buffer is cleared so the written text starts with the XML
                // declaration.
                buffer.setLength(0);
                document.append2("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                document.append2("<history>");
                // Locale.US keeps the digits ASCII whatever the device locale is, e.g. "yyyy-MM-dd
                // HH:mm:ss" always gives 19 characters.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (Object nextItem : entries)
                {    // <history-item date="" ref="" />
                    nextEntry = (HistoryEntry)nextItem;
                    document.appendIndented(1, "<history-item" + androidx.concurrent.futures.a_2.k(" date=\"", dateFormat.format(nextEntry.date), "\"")
                                                               + androidx.concurrent.futures.a_2.k(" ref=\"", nextEntry.ref.format(), "\"") + "/>");
                }
                document.append2("</history>");

                String content = buffer.toString();
                // The parent directory is created before the write so a first save can succeed.
                AppUtils.createDirectory(AppUtils.getParentDirectory(filePath));
                helper.getFileManager().writeFile(filePath, content);
            }
            else
            {
                if (list.lineEnded)
                {
                    filePath = helper.getHistoryPath();
                    if (AppUtils.fileExists(filePath))
                    {    // Delete the history file when the list is empty.
                        AppUtils.deleteFile(filePath);
                    }
                }
            }
        }
    }

    public final AudioPlayerFragment getBookViewer()
    {
        AudioPlayerFragment                 viewer;
        Fragment                    fragment;

            viewer = null;
        // Returns null when no fragment is tagged "BookViewer".
        if ((fragment = getSupportFragmentManager().findFragmentByTag("BookViewer")) != null)
            viewer = (AudioPlayerFragment)fragment;
        return viewer;
    }

    /**
     * Returns "" whenever the app-bar chapter feature is off or no rule below applies.
     */
    public final String getChapterLabel(BookDocument chapter, Section position)
    {    // '1' for chapter '1:3' for verse
        int                     size;
        String                  chapterString;
        SourceReference         verseReference;

        if (isFeatureEnabled("show-chapter-number-on-app-bar"))
        {
            // size counts pages plus one for front matter. For example, 3 pages with front matter
            // give 4.
            size = 0;
            if (chapter != null)
            {
                if (chapter.pages != null)
                    size = chapter.pages.size();
                if (chapter.hasFrontMatter())
                    size++;
            }

            if ((chapter == null) || (! chapter.isPlanNotes()))
            {
                // Under navigation code 53 the label is always formatted from "1".
                if (navCode == 53)
                    return getState().getLabelFormatter(chapter).formatLabel(chapter, "1");

                // A glossary with a size of exactly 1 gets no label.
                if ((chapter == null) || (! chapter.isGlossary()) || (size != 1))
                {
                    if ((position != null) && position.locked)
                    {    // Translate the chapter introduction symbol.
                        return Translator.INSTANCE.translate("Chapter_Introduction_Symbol");
                    }

                    if ((position != null) && position.hasCommentary())
                    {    // Get the verses at which the chapter starts on that page
                        verseReference = position.metadata != null ? position.metadata.sourceRef : null;
                        if ((verseReference != null) && (verseReference.hasValue()))
                        {
                            // A start chapter of 0 or less returns "" and skips the title branch
                            // below.
                            if (verseReference.ref.startChapter > 0)
                            {
                                chapterString = Integer.toString(verseReference.ref.startChapter);
                                    // For a range, start chapter 3, verse 16, end chapter 4, verse
                                    // 2 give "3:16-4:2". Verse parts of 0 or less are left out, so
                                    // the same range without verses gives "3-4".
                                    if (verseReference.ref.isRange())
                                    {
                                        if (verseReference.ref.startVerse() > 0)
                                            chapterString += ":" + verseReference.ref.startVerse();

                                        chapterString += "-" + verseReference.ref.endChapter;
                                        if (verseReference.ref.endVerse() > 0)
                                            chapterString += ":" + verseReference.ref.endVerse();
                                    }
                                else
                                if (verseReference.ref.hasVerses())
                                    chapterString += ":" + verseReference.ref.formatVerses();
                                return getState().getLabelFormatter(chapter).formatLabel(chapter, chapterString);
                            }
                        }
                    }
                    else
                    if ((position != null) && ((size != 1) || (position.hasChapterName())))
                    {
                        if (StringUtils.isNotBlank(position.title))
                            return position.title;

                        chapterString = Integer.toString(position.level);
                        return getState().getLabelFormatter(chapter).formatLabel(chapter, chapterString);
                    }
                }
            }
        }

        return "";
    }

    public final void    savePreferences()
    {
        // Nothing is saved until content is loaded and a chapter is open.
        if (isLoaded() && (getState().currentChapter != null))
        {
            SharedPreferences.Editor        editor;
            ReaderSettings                  settings;
            ArrayList               sections;
            String                  bookFont;
            int                     lineHeight;
            FileManager             fileManager;
            ArrayList               usedFolders;

            editor = ((AppStorage)getPreferences()).preferences.edit();
            editor.putString("book", getState().currentChapter.pageLabel);
            if (getState().currentPosition != null)
                editor.putInt   ("chapter", getState().currentPosition.level);
            else
                editor.putInt   ("chapter", 0);
            editor.putInt   ("font-size", getState().settings2.landscapeTextSize);
            editor.putInt   ("contents-font-size", getState().settings2.portraitTextSize);
            editor.putInt   ("feed-font-size", getState().settings2.fontSize);
            lineHeight = getState().settings2.maxLineWidth;
            // A line height of 120 is not written.
            if (lineHeight != 120)
                editor.putInt   ("line-height", lineHeight);
            editor.putString("color-theme", getState().settings2.getPresetName());

            for (BookModel nextBook : getState().books)
            {
                // Keys take the form "font-" plus the book id, and for chapters with
                // SELECTED_FONTS also "-" plus the page label. Blank fonts are skipped.
                if (StringUtils.isNotBlank((bookFont = (String)nextBook.fontMap.sharedFontKey)))
                    editor.putString("font-" + nextBook.getBookId(), bookFont);

                sections     = nextBook.sections;
                for (BookDocument nextSection : (ArrayList<BookDocument>)sections)
                {
                    if (nextSection.options.scope == FontScope.SELECTED_FONTS)
                    {
                        if (StringUtils.isNotBlank((bookFont = (String)nextSection.options.sharedFontKey)))
                            editor.putString("font-" + nextBook.getBookId() + "-" + nextSection.pageLabel, bookFont);
                    }
                }
            }

            // Save layout preferences for restart
            settings = getController().getSettings();

            Log.i("AB-DataManager", "Saving layout preferences...");

            if (settings != null)
            {
                // Save current layout mode
                editor.putString("current-layout", settings.paneMode.value);

                // Save Single pane settings
                Pane singlePane = settings.panelModes.getPane(PaneMode.SINGLE_PANE);
                if (singlePane != null && !singlePane.items.isEmpty())
                {
                    String bcValue = ((PanelEntry)singlePane.items.get(0)).name;
                    editor.putString("layout-single-bc", bcValue);
                    Log.i("AB-DataManager", "Saving preference - Single Pane: " + bcValue);
                }

                // Save Two Pane settings
                Pane twoPane = settings.panelModes.getPane(PaneMode.TWO_PANE);
                if (twoPane != null)
                {
                    if (!twoPane.items.isEmpty())
                        editor.putString("layout-two-pane-bc1", ((PanelEntry)twoPane.items.get(0)).name);
                    if (twoPane.items.size() > 1)
                        editor.putString("layout-two-pane-bc2", ((PanelEntry)twoPane.items.get(1)).name);
                    // The two-pane sizes are written whenever that pane exists, even with no
                    // entries.
                    editor.putInt("layout-two-pane-size-portrait", twoPane.settings.getInt("size-portrait"));
                    editor.putInt("layout-two-pane-size-landscape", twoPane.settings.getInt("size-landscape"));
                }

                // Save Verse By Verse settings
                Pane verseByVerse = settings.panelModes.getPane(PaneMode.VERSE_BY_VERSE);
                if (verseByVerse != null)
                {
                    if (!verseByVerse.items.isEmpty())
                        editor.putString("layout-verse-by-verse-bc1", ((PanelEntry)verseByVerse.items.get(0)).name);
                    if (verseByVerse.items.size() > 1)
                        editor.putString("layout-verse-by-verse-bc2", ((PanelEntry)verseByVerse.items.get(1)).name);
                    // bc3 is written as "" when there are fewer than three entries, so no earlier
                    // third entry is kept. bc1 and bc2 are only written when present.
                    if (verseByVerse.items.size() > 2)
                        editor.putString("layout-verse-by-verse-bc3", ((PanelEntry)verseByVerse.items.get(2)).name);
                    else
                        editor.putString("layout-verse-by-verse-bc3", "");
                }
            }

            // Save quiz audio feedback preference
            editor.putBoolean("quiz-audio", getState().settings2.isQuizAudioEnabled());

            // apply() saves asynchronously. The audio-folder file below is written on its own,
            // whatever the outcome of this save.
            editor.apply();

            // Save the used audio folders when new ones were added.
            fileManager = (FileManager)getController().getLinkManager().fileManager;
            usedFolders = fileManager.usedFolders;
            // savedCount holds how many folders were last written. The file is rewritten in full
            // only when the list has grown past that count.
            if (usedFolders.size() > fileManager.savedCount)
            {
                try
                {
                    // Mode 0 is MODE_PRIVATE, which replaces the file rather than appending to it.
                    FileOutputStream stream = fileManager.context.openFileOutput("audio-folders", 0);
                    for (Object nextFolder : usedFolders)
                        stream.write(((String)nextFolder + "\n").getBytes());
                    stream.close();
                    Log.i("AB-FileManager", "Saved used folders: " + usedFolders.size());
                }
                catch (Exception e)
                {
                    // Write failures are ignored.
                }
                // The count is updated even when the write failed, so a failed write is not
                // repeated until another folder is added.
                fileManager.savedCount = usedFolders.size();
            }
        }
    }

    public final int     getActionTextWidth()
    {
            int               intrinsicWidth;

        // A missing or hidden action text counts as width 0.
        if ((actionTextView != null)             &&
            (actionTextView.getVisibility() == View.VISIBLE))
        {
            // Measured text plus 24dp when clickable, plus both paddings. For example, 100px text,
            // clickable, with 8px padding on each side gives 116px plus 24dp.
            intrinsicWidth  = (int)(actionTextView.getPaint().measureText(actionTextView.getText().toString()));

            if (actionTextView.isClickable())
                intrinsicWidth += AppUtils.dpToPx(this, 24);

            intrinsicWidth  = intrinsicWidth + actionTextView.getPaddingLeft() + actionTextView.getPaddingRight();
        }
        else
            intrinsicWidth  = 0;

        return intrinsicWidth;
    }

    public final void    updateAudioTimer()
    {
        int                 minutes;
        long                endTime;
        AudioPlayerFragment bookViewer;
        ImageAudioFragment  radioPlayer;
        SharedPreferences   preferences;

        // Any pending tick is removed first, so at most one task is ever queued on the handler.
        if (audioTimerTask != null)
        {
            mainHandler.removeCallbacks(audioTimerTask);
            audioTimerTask = null;
        }

        minutes = getAudioTimerMinutes();
        preferences = getPreferences();
        endTime = preferences != null ? preferences.getLong("audio-timer-end-time", 0L) : 0L;

        // The countdown runs only when both the minutes and the stored end time are positive.
        // Otherwise only the title is refreshed.
        if ((minutes > 0) && (endTime > 0))
        {
            long remaining = getAudioTimerRemaining();
            if (remaining <= 0)
            {
                // Timer expired - pause audio, clear state
                if (audioTimerTask != null)
                {
                    mainHandler.removeCallbacks(audioTimerTask);
                    audioTimerTask = null;
                }

                if ((preferences = getPreferences()) != null)
                {
                    SharedPreferences.Editor        editor;

                        editor = ((AppStorage)preferences).preferences.edit();
                        // Setting both values back to 0 makes later calls take the no-timer path.
                        editor.putInt ("audio-timer-minutes", 0);
                        editor.putLong("audio-timer-end-time", 0L);
                        editor.apply();
                }

                refreshTitle();

                if ((bookViewer = getBookViewer()) != null)
                    bookViewer.pausePlayback();

                if ((radioPlayer = (ImageAudioFragment)getSupportFragmentManager().findFragmentByTag("Radio")) != null)
                    radioPlayer.stopPlayback();
            }
            else
            {
                // Start or continue countdown
                long tickMs = Math.min(1000L, remaining);
                audioTimerTask = new AudioTimerTask(this, 0);
                mainHandler.postDelayed(audioTimerTask, tickMs);
                refreshTitle();
            }
        }
        else
        {
            refreshTitle();
        }
    }

    @Override
    public final void    onPageChanged()
    {
        // The toolbar is rebuilt before the refresh so the refresh works with the current page.
        setupToolbar();
        onPageRefresh();

        updateSystemBarAppearance();

        refreshState();
    }

    public final ContentsFragment getContentsFragment()
    {
        Fragment            fragment;
        ContentsFragment    contents;

            contents = null;
        if ((fragment = getSupportFragmentManager().findFragmentByTag("Contents")) != null)
            contents = (ContentsFragment)fragment;
        return contents;
    }

    public final void showAudioTimerDialog()
    {
        // labels and values are parallel, one entry per TIMER_OPTIONS value in the same order.
        String[]   labels     = new String[TIMER_OPTIONS.length];
        String[]   values     = new String[TIMER_OPTIONS.length];
        String     currentVal;
        FragmentTransaction transaction;
        SettingsListFragment fragment;
        Bundle      bundle;

        for (int i = 0; i < TIMER_OPTIONS.length; i++)
        {
            labels[i] = AudioSettingsMenu.timerLabel(TIMER_OPTIONS[i]);
        }
        for (int i = 0; i < TIMER_OPTIONS.length; i++)
        {
            values[i] = String.valueOf(TIMER_OPTIONS[i]);
        }
        // The current setting is passed as the same string form as values, e.g. "15".
        currentVal = String.valueOf(getAudioTimerMinutes());

        ActivityEventHandler settingsChangedListener = new ActivityEventHandler(this, 1);

        // Open dialogs are dismissed before the list is shown.
        dismissDialogs();

        transaction = getSupportFragmentManager().beginTransaction();

        fragment = new SettingsListFragment();
        bundle   = new Bundle();

        bundle.putString("setting-title", "Settings_Audio_Timer");
        bundle.putStringArray("setting-entries", labels);
        bundle.putStringArray("setting-values", values);
        bundle.putString("setting-value", currentVal);
        fragment.setArguments(bundle);
        fragment.settingsStore = settingsChangedListener;
        fragment.show(transaction, "Fragment-Settings-List");
    }

    public final Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    public final void    openCompareVersions(String collectionId, String bookId, int testament, ArrayList<String> ids)
    {    // Show the 'compare version' screen for the selected passage
        Fragment                    fragment;
        Bundle                      bundle;

        fragment     = new CompareVersesFragment();
        bundle       = new Bundle();

        bundle.putString("source-collection-id", collectionId);
        bundle.putString("book-id", bookId);
        // The testament argument is stored under the key chapter-number.
        bundle.putInt("chapter-number", testament);
        bundle.putStringArrayList("selected-item-ids", ids);
        fragment.setArguments(bundle);

        // This is shown without a schedule entry, so back does not restore it through the
        // schedule.
        super.showFragment(fragment, "Compare_Versions");

        onPageRefresh();
    }

    @Override
    public final void onPermissionDenied(int requestCode)
    {
        ItemList                    items;
        Section2                 button;
        PlanGroup                 question;
        Fragment                    fragment;
        PlanSetupFragment setupFragment;

        switch (requestCode)
        {
            // Code 220 marks the reminder question as answered No.
            case 220 : // User selected No
                     if ((fragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup")) != null)
                         setupFragment = (PlanSetupFragment)fragment;
                    else
                         setupFragment = null;

                     if (setupFragment != null)
                     {
                         if ((question = setupFragment.questions.findGroup("Plans_Setup_Question_Reminder")) != null)
                             if ((button = (items = question.items).findSection("Button_No")) != null)
                             {
                                 // When cursor is 1, every item is unflagged first, so No ends up
                                 // as the only flagged item.
                                 if (items.cursor == 1)
                                     for (int n = 0; n < items.size(); n++)
                                         ((Section2)items.get(n)).flagged = false;
                                 button.flagged = true;
                             }

                         // The answers are applied before the page is refreshed, so it shows the
                         // new choice.
                         setupFragment.plan.applyAnswers();
                         setupFragment.onWebViewReady();
                     }
                     break;
        }
    }

    public final ScriptureReference getCurrentPosition()
    {
        final ReaderSession state = getState();
        ScriptureReference                             reference;
        int                                                  chapter;
        BookModel                                       book;
        BookDocument                                          page;
        Section                                       selectionTarget;
        String bookId;

        // Returns null when there is no state, no first-panel book or no current chapter. Without
        // a current position, chapter 0 is used.
        if (state != null)
        {
                page            = state.currentChapter;
                book            = state.getFirstPanelBook();
                selectionTarget = state.currentPosition;
                chapter         = selectionTarget != null ? selectionTarget.level : 0;
                bookId         = state.activeBookId;

            reference       = (book != null) && (page != null) ? new ScriptureReference(book.getBookId(), chapter, page.pageLabel, bookId) : null;
        }
        else
            reference = null;

        return reference;
    }

    public final void showContentsScreen(String tagName)
    {
        AudioPlayerFragment playerFragment;
        ImageAudioFragment  radioFragment;

        // Both players are stopped, and the chapter and selection cleared, before the contents
        // screen replaces the reader.
        enterFullScreen();

        if ((playerFragment = getBookViewer()) != null)
        {
            playerFragment.pausePlayback();
        }

        if ((radioFragment = (ImageAudioFragment)getSupportFragmentManager().findFragmentByTag("Radio")) != null)
        {
            radioFragment.stopPlayback();
        }

        getState().currentChapter    = null;
        getState().setSelectionTarget(null);

        pausePlayer();

        ContentsFragment                fragment;

        fragment     = new ContentsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("screen-id", tagName);
        fragment.setArguments(bundle);

        super.showFragment(fragment, "Contents");

        // Store the navigation code.
        getSchedule().push(51, tagName);

        onPageRefresh();

        updateSystemBarAppearance();
    }

    }
