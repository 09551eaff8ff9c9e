/*
 * Handles clicks from a chapter popup's menus, with the mode fixed at construction choosing how
 * the clicked view's tag is read. Mode 0 switches the preset named by the tag. Mode 1 routes a
 * numeric menu code to the reading activity's chapter, image, contents or audio parts. Mode 2
 * picks a book and moves the pager to its chapter page, mode 3 picks a chapter and then shows its
 * verse page or opens it, and any other mode opens a verse. Every branch reads or updates state
 * held on the ChapterPopup (currentBook, lastPosition, refreshDone), and modes 1 to 3 and the
 * default cast listener2 to BaseReaderActivity2 to reach the activity.
 */
package app.popup;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.audio.RepeatMode;
import app.main.ActivityEventHandler;
import app.main.BaseReaderActivity2;
import app.network.AppUtils;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader.ContentsFragment;
import app.reader.TextOnImageFragment;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PlanTabHolder;
import app.reader.popup.PopupListener;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.ReaderSettings;
import app.ui4.BaseActivity;
import app.util3.StringUtils;
import com.bririvan.zh.tov.bible.AppApplication;
import fields.FormField;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * mode selects the branch of onClick, and any value other than 0 to 3 takes the default branch.
 * manager is the popup whose fields each branch reads and writes.
 */
public final class PopupMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final ChapterPopup manager;

    public PopupMenuClickListener(ChapterPopup chapterPopup, int type) {
        this.mode = type;
        this.manager = chapterPopup;
    }

    /**
     * The locals declared first are shared across branches. section and formField start as null,
     * and i starts at 0, which becomes the fallback level when a book has no first page.
     */
    @Override
    public final void onClick(View view) {
        Section section = null;
        FormField formField = null;
        int i = 0;
        ChapterPopup chapterPopup = this.manager;
        switch (mode) {
            // Mode 0: a null view does nothing and a blank tag returns at once. A new preset name
            // is stored and onAfterRestore is called before the refresh. The same name only
            // refreshes the popup.
            case 0:
                if (view != null) {
                    String str = (String) ((TextView) view).getTag();
                    if (StringUtils.isNotBlank(str)) {
                        if (!str.equals(chapterPopup.getPreferences().getPresetName())) {
                            chapterPopup.getPreferences().presetName = str;
                            chapterPopup.listener.onAfterRestore();
                        }
                        chapterPopup.refresh();
                        break;
                    } else {
                        return;
                    }
                }
                break;
            // Mode 1: the view's tag must be an Integer menu code, because a null view or another
            // tag type throws. The popup refreshes first, and then the code picks the target: 100
            // to 112 chapter actions, 200 to 203 image or contents actions, 5001 to 5004 audio
            // options, 6000 the audio speed setting and 6001 the audio timer. Any other code only
            // reaches the log.
            case 1:
                chapterPopup.refresh();
                int intValue = Integer.valueOf(((Integer) view.getTag()).intValue()).intValue();
                BaseReaderActivity2 baseReaderActivity2 = (BaseReaderActivity2) chapterPopup.listener2;
                baseReaderActivity2.getClass();
                // The two special codes skip the range checks. The later else-if then separates
                // 6000 (speed setting) from 6001 (timer dialog).
                if (intValue != 6000 && intValue != 6001) {
                    if (intValue >= 100 && intValue <= 112) {
                        // Items acting on the chapter being read
                        ChapterFragment chapterFragment = baseReaderActivity2.getChapterFragment();
                        // Without a chapter fragment, codes 100 to 112 are ignored.
                        if (chapterFragment != null) {
                            switch (intValue) {
                                case 100: {
                                    // Share_Text from the share choices (AudioPlayerFragment.shareVerse)
                                    // shares the selected verses.
                                    if (chapterFragment.hasSelection()) {
                                        chapterFragment.shareText(chapterFragment.getSelectedText());
                                        chapterFragment.endSelection();
                                        break;
                                    }
                                    // With no selection, code 100 instead starts the audio player
                                    // from the state it builds, refreshes its controls and tells
                                    // the activity's current chapter fragment that audio started.
                                    // If there is no player, the click does nothing.
                                    AudioPlayerFragment audioPlayer = chapterFragment.getAudioPlayer();
                                    if (audioPlayer != null) {
                                        audioPlayer.playFrom(audioPlayer.buildPlayerState());
                                        audioPlayer.refreshControls();
                                        ChapterFragment activeChapter = ((BaseReaderActivity2) audioPlayer.getActivity()).getChapterFragment();
                                        if (activeChapter != null) {
                                            activeChapter.onAudioStarted();
                                        }
                                    }
                                    break;
                                }
                                case 101:
                                    // Sharing needs both a selection and the book's matching share
                                    // feature: audio here, video for share type 2.
                                    if (chapterFragment.hasSelection() && chapterFragment.getCurrentBook().features.getBoolean("bc-allow-share-audio")) {
                                        chapterFragment.shareSelection(1);
                                    }
                                    break;
                                case 102:
                                    if (chapterFragment.hasSelection() && chapterFragment.getCurrentBook().features.getBoolean("bc-allow-share-video")) {
                                        chapterFragment.shareSelection(2);
                                    }
                                    break;
                                case 103:
                                    chapterFragment.copySelection();
                                    break;
                                case 104:
                                    chapterFragment.highlightSelection();
                                    break;
                                case 105:
                                    chapterFragment.bookmarkSelection();
                                    break;
                                case 106: {
                                    // Code 106 stores repeat-selection under the repeat-mode
                                    // feature flag before it starts playing the selection with a
                                    // null argument.
                                    ReaderSettings settings = chapterFragment.getSettings();
                                    RepeatMode repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
                                    settings.featureFlags.put("repeat-mode", "repeat-selection");
                                    chapterFragment.playSelection(null);
                                    break;
                                }
                                case 107:
                                    chapterFragment.addNote();
                                    break;
                                case 108:
                                    chapterFragment.compareSelection();
                                    break;
                                case 109:
                                    chapterFragment.clearSelection();
                                    break;
                                case 110:
                                    chapterFragment.showDefinition();
                                    break;
                                case 111:
                                    chapterFragment.searchSelection();
                                    break;
                                case 112:
                                    chapterFragment.selectAll();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (intValue >= 200 && intValue <= 203) {
                        // The text-on-image fragment takes precedence: 200 and 201 share its image
                        // and video (2), and 202 and 203 save them (1).
                        TextOnImageFragment imageFragment = baseReaderActivity2.getNavHelper().getTextOnImageFragment();
                        if (imageFragment != null) {
                            switch (intValue) {
                                case 200:
                                    imageFragment.saveImage(2);
                                    break;
                                case 201:
                                    imageFragment.exportImage(2);
                                    break;
                                case 202:
                                    imageFragment.saveImage(1);
                                    break;
                                case 203:
                                    imageFragment.exportImage(1);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no text-on-image fragment, only 200 and 201 reach the contents
                            // fragment (share image, share verse of the day). Codes 202 and 203
                            // then do nothing.
                            ContentsFragment contentsFragment = baseReaderActivity2.getContentsFragment();
                            if (contentsFragment != null) {
                                if (intValue == 200) {
                                    contentsFragment.shareImage();
                                } else if (intValue == 201) {
                                    contentsFragment.shareVerseOfTheDay();
                                }
                            }
                        }
                    } else if (intValue >= 5001 && intValue <= 5004) {
                        // Audio options need both a chapter fragment and its audio player, and if
                        // either is missing the click is dropped.
                        ChapterFragment chapterFragment = baseReaderActivity2.getChapterFragment();
                        if (chapterFragment != null) {
                            AudioPlayerFragment audioPlayer = chapterFragment.getAudioPlayer();
                            if (audioPlayer != null) {
                                // 5001..5004 select options 1..4
                                audioPlayer.setAudioOption(intValue - 5000);
                            }
                        }
                    }
                } else if (intValue != 6001) {
                    // Code 6000 scans the app state's fields for the one whose placeholder is
                    // audio-speed. A blank placeholder is treated as empty text before the
                    // comparison. The loop never stops early, so with duplicates the last match
                    // wins.
                    Iterator it = baseReaderActivity2.appState.getFields().iterator();
                    while (it.hasNext()) {
                        FormField formField2 = (FormField) it.next();
                        String str2 = formField2.placeholder;
                        if (!StringUtils.isNotBlank(str2)) {
                            str2 = "";
                        }
                        if (str2.equals("audio-speed")) {
                            formField = formField2;
                        }
                    }
                    // If a field was found, audio is paused before that field's settings list
                    // opens. With no match nothing happens.
                    if (formField != null) {
                        baseReaderActivity2.getController().pauseAudio();
                        baseReaderActivity2.showSettingsList(formField, new ActivityEventHandler(baseReaderActivity2, 0));
                    }
                } else {
                    baseReaderActivity2.showAudioTimerDialog();
                }
                // Logged for every mode-1 click, including codes that no branch handles.
                Log.d("AB-PopupManager", "Popup menu item clicked: " + intValue);
                break;
            // Mode 2: the digits of the tag index the first panel book's sections, and the chosen
            // section becomes currentBook after a cast to BookDocument. The speech helper is asked
            // to load that book before the popup decides what to show next.
            case 2:
                BaseActivity baseActivity = chapterPopup.context;
                ReaderSession readerSession = chapterPopup.viewState;
                if (view != null) {
                    int parseDigitsInt = StringUtils.parseDigitsInt((String) ((TextView) view).getTag());
                    chapterPopup.currentBook = (BookDocument) readerSession.getFirstPanelBook().sections.get(parseDigitsInt);
                    ((AppApplication) baseActivity.getApplicationContext()).getSpeechHelper().loadBookIfNeeded(readerSession.getFirstPanelBook(), chapterPopup.currentBook);
                    // A non-canonical book with a single page is opened directly
                    boolean singlePage = false;
                    // The page count adds one for front matter. So a non-canonical book with one
                    // page and no front matter counts as a single page, while one page plus front
                    // matter gives 2 and does not. Canonical books never count as a single page.
                    if (chapterPopup.chapterSection != null && chapterPopup.currentBook != null && !BibleBooks.isCanonical(chapterPopup.currentBook.pageLabel)) {
                        ArrayList pages = chapterPopup.currentBook.pages;
                        int pageCount = pages != null ? pages.size() : 0;
                        singlePage = (chapterPopup.currentBook.hasFrontMatter() ? pageCount + 1 : pageCount) == 1;
                    }
                    // With no chapter page, a single-page book, or a song, Bloom player or HTML5
                    // book, the popup sets refreshDone, refreshes, and hands the same index to
                    // onBookSelected instead of showing chapter buttons.
                    if (chapterPopup.chapterSection == null || chapterPopup.currentBook == null || singlePage || chapterPopup.currentBook.isSongBook() || chapterPopup.currentBook.isBloomPlayer() || chapterPopup.currentBook.isHtml5Module()) {
                        chapterPopup.refreshDone = true;
                        chapterPopup.refresh();
                        chapterPopup.onBookSelected(parseDigitsInt);
                        break;
                    } else {
                        PopupListener popupListener = chapterPopup.listener2;
                        BookDocument book = chapterPopup.currentBook;
                        BaseReaderActivity2 baseReaderActivity22 = (BaseReaderActivity2) popupListener;
                        // In the other case, the activity's selectors show the chosen book with no
                        // section and the options menu is rebuilt.
                        baseReaderActivity22.updateSelectors(book, null);
                        baseReaderActivity22.supportInvalidateOptionsMenu();
                        Section firstPage = chapterPopup.currentBook.firstPage();
                        if (firstPage != null) {
                            i = firstPage.level;
                        }
                        // lastPosition becomes the first page's level, or 0 when the book has no
                        // first page. The default mode later reads it as the chapter to open.
                        chapterPopup.lastPosition = i;
                        chapterPopup.buildChapterButtons(chapterPopup.currentBook);
                        // Width is capped at 97% of the available width. With 1000 available and a
                        // width of 1200, the result is 970.
                        int min = Math.min((int) (AppUtils.getAvailableWidth(baseActivity) * 0.97d), chapterPopup.chapterSection.width);
                        // A width above the anchor's is used as is. Otherwise the book section's
                        // width may widen it.
                        if (min > chapterPopup.contentView.getWidth()) {
                            chapterPopup.updateSize(min, chapterPopup.chapterSection.height);
                        } else {
                            PlanTabHolder planTabHolder = chapterPopup.bookSection;
                            // When there is a book section, its width wins if it is larger: a book
                            // section width of 900 and a min of 700 give 900. Without a book
                            // section, min is used. Height always comes from the chapter section.
                            chapterPopup.updateSize(planTabHolder != null ? Math.max(planTabHolder.width, min) : min, chapterPopup.chapterSection.height);
                        }
                        // The pager animates to the chapter section's position in sectionList.
                        // When a verse section exists, its buttons are built ahead of time for the
                        // book's first page.
                        int indexOf = chapterPopup.sectionList.indexOf(chapterPopup.chapterSection);
                        chapterPopup.viewPager.setCurrentItem(indexOf, true);
                        if (chapterPopup.verseSection != null) {
                            BookDocument book2 = chapterPopup.currentBook;
                            chapterPopup.buildVerseButtons(book2, book2.firstPage());
                            break;
                        }
                    }
                }
                break;
            // Mode 3: a tag of intro means 0. Any other tag goes through Integer.parseInt, which
            // throws on text that is not a number. currentBook is used, and the session's current
            // chapter is the fallback when mode 2 has picked no book.
            case 3:
                PopupListener listener = chapterPopup.listener2;
                Context closure = chapterPopup.context;
                ReaderSession readerSession2 = chapterPopup.viewState;
                if (view != null) {
                    String str4 = (String) ((TextView) view).getTag();
                    int parseInt = str4.equals("intro") ? 0 : Integer.parseInt(str4);
                    BookDocument isChapterInView = chapterPopup.currentBook;
                    if (isChapterInView == null) {
                        isChapterInView = readerSession2.currentChapter;
                    }
                    boolean z = false;
                    // Only a positive number looks up a page, so for intro z stays false and the
                    // chapter opens directly. For a positive number, the speech helper loads the
                    // page before the checks below.
                    if (parseInt > 0) {
                        section = isChapterInView.findPage(parseInt);
                        AppApplication app = (AppApplication) closure.getApplicationContext();
                        app.getSpeechHelper().loadChapter(readerSession2.getFirstPanelBook(), isChapterInView, section, true);
                        // The verse page is shown only when a verse section exists. For an audio
                        // book the page must also be playable, after its download has been
                        // ensured. For a text book the page needs a non-blank first verse. For
                        // example, an audio page that is not playable skips the verse page and
                        // opens at once.
                        if (isChapterInView.isAudio()) {
                            ((AppApplication) closure.getApplicationContext()).getSpeechHelper().getContentManager().ensureDownloaded(isChapterInView, section);
                            z = (chapterPopup.verseSection == null || !section.isPlayable()) ? false : true;
                        } else {
                            z = (chapterPopup.verseSection == null || !StringUtils.isNotBlank(section.firstVerse())) ? false : true;
                        }
                    }
                    // To show verses, the selectors and the menu are updated and lastPosition
                    // keeps the chapter for the default mode. Then the verse buttons are built,
                    // that section is selected and the pager moves to it.
                    if (z) {
                        BaseReaderActivity2 preparedVerseButtons = (BaseReaderActivity2) listener;
                        preparedVerseButtons.updateSelectors(isChapterInView, section);
                        preparedVerseButtons.supportInvalidateOptionsMenu();
                        chapterPopup.lastPosition = parseInt;
                        BookDocument book3 = isChapterInView;
                        Section section2 = section;
                        chapterPopup.buildVerseButtons(book3, section2);
                        chapterPopup.selectSection(chapterPopup.verseSection.index);
                        chapterPopup.viewPager.setCurrentItem(chapterPopup.sectionList.indexOf(chapterPopup.verseSection), true);
                    } else {
                        // Otherwise the popup sets refreshDone and refreshes, and the chapter is
                        // opened at verse 0.
                        chapterPopup.refreshDone = true;
                        chapterPopup.refresh();
                        // A page in the session's current chapter opens directly. A page in any
                        // other book goes through openChapter.
                        if (isChapterInView == readerSession2.currentChapter) {
                            ((BaseReaderActivity2) listener).openReference(parseInt, 0);
                        } else {
                            ChapterPopup.openChapter(chapterPopup, isChapterInView, parseInt, 0);
                        }
                    }
                }
                break;
            default:
                // Default mode: the digits of the tag are a verse number, opened in the chapter
                // held in lastPosition. A null view does nothing. Otherwise the popup sets
                // refreshDone and refreshes before anything opens.
                PopupListener listener2 = chapterPopup.listener2;
                if (view != null) {
                    int parseDigitsInt2 = StringUtils.parseDigitsInt((String) ((TextView) view).getTag());
                    chapterPopup.refreshDone = true;
                    chapterPopup.refresh();
                    // When no other book was picked, or the picked book is the current chapter,
                    // the activity opens the reference itself, and a verse of 0 or less becomes 0.
                    // For example, lastPosition 3 with tag 7 calls openReference(3, 7), while tag
                    // 0 calls openReference(3, 0). Another book goes through openChapter with the
                    // verse number unchanged.
                    if (chapterPopup.currentBook == null || chapterPopup.currentBook == chapterPopup.viewState.currentChapter) {
                        if (parseDigitsInt2 > 0) {
                            ((BaseReaderActivity2) listener2).openReference(chapterPopup.lastPosition, parseDigitsInt2);
                        } else {
                            ((BaseReaderActivity2) listener2).openReference(chapterPopup.lastPosition, 0);
                        }
                    } else {
                        ChapterPopup.openChapter(chapterPopup, chapterPopup.currentBook, chapterPopup.lastPosition, parseDigitsInt2);
                    }
                    break;
                }
                break;
        }
    }
}
