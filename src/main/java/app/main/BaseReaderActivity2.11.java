package app.main;

import app.ui.MessageInfo;
import app.ui.BaseFragment;
import app.ui.AppFragment;
import app.reader.AudioPlayerFragment;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.ThemeListener;
import app.reader.MediaExportHandler;
import app.reader.TextSizeListener;
import app.reader.ChapterListener;
import app.reader.AnnotationListener;
import app.reader.ColorListener;
import app.reader.ChapterFragment;
import app.reader.ContentsFragment;
import app.reader.ToolbarListener;
import app.reader.LayoutListener;
import app.reader.ImageAudioFragment;
import app.reader.NavigationListener;
import app.reader.TextOnImageFragment;
import app.reader.VerseListener;
import app.reader.BookListener;
import app.reader.FragmentDestroyedListener;
import app.captions.ResourceList;
import app.captions.ResourceEntry;
import app.captions.ResourceItem;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.reader2.ScriptureReference;
import app.reader2.BookModel;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.ContentEntry;
import app.reader2.DisplaySettings;
import app.reader2.PageOpenRequest;
import app.reader2.TextBlock;
import app.settings2.ReaderSettings;
import app.feed.FeedFragment;
import app.feed.TaggedCallback;
import app.network2.ApiRequestBuilder;
import app.html.HtmlRenderer;
import app.html.ViewState;
import app.html.PaneMode;
import app.history.HistoryList;
import app.history.HistoryEntry;
import app.contents.ContentsScreen;
import app.assistant.ContentsRegistry;
import app.audio.AudioLibrary;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.media2.MediaItem2;
import app.media2.AudioSettingsMenuListener;
import app.fonts.FontFaceList;
import app.markup.MarkerType;
import app.util3.StringUtils;
import app.util3.Translator;
import app.media3.MediaComposer;
import app.plan.PlanSetup;
import app.plans.PlanSetupFragment;
import app.plans.PlanListener;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PopupListener;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.ui3.DialogListener;
import app.books.export.ExportListener;
import app.media.PromptType;

/**
 * Shared reader activity that handles screen, text, audio, history and reference events. Many
 * handlers branch on currentScreen.
 */
public abstract class BaseReaderActivity2 extends BaseReaderActivity implements
        FragmentDestroyedListener,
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
        DialogListener,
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
    public Bundle savedState;

    public ActivityEventHandler contentsFragmentHolder;

    public CustomisedWebView webView;
    public View contentView;
    public TextView actionTextView;
    public boolean hasStarted = false;
    public ChapterPopup activeSearch = null;

    /**
     * pos is stored as the text size of whichever screen is current. Preferences are saved in
     * every case.
     */
    @Override
    public final void onPageLoaded(int pos) {
        // 51 is the contents screen, 9 the feed screen.
        boolean isContentsScreen = this.currentScreen == 51;
        boolean isFeedScreen = this.currentScreen == 9;
        if (isContentsScreen) {
            getState().settings2.setContentsTextSize(pos);

            ContentsFragment contentsFragment = getContentsFragment();
            if (contentsFragment != null) {
                contentsFragment.loadContents();
            }
        }
        else if (isFeedScreen) {
            getState().settings2.setFeedTextSize(pos);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Feed");
            FeedFragment feedFragment = fragment instanceof FeedFragment ? (FeedFragment) fragment : null;
            if (feedFragment != null) {
                // An open feed item is re-rendered, otherwise the list if it has items. An empty
                // feed renders nothing.
                if ((feedFragment.feed != null) && (feedFragment.currentItem != null)) {
                    feedFragment.renderFeedItem();
                } else if ((feedFragment.feed != null) && !feedFragment.feed.items.isEmpty()) {
                    feedFragment.renderFeedList(feedFragment.feed);
                }
            }
        }
        else {
            getState().settings2.setReaderTextSize(pos);

            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.applySpeed();
            }
        }

        savePreferences();
    }

    @Override
    public final void openNextScreen() {
        this.hasStarted = false;
        this.savedState = null;
        applySecurityFlags();
    }

    public final void showCrossRef(BookModel book, int position, ApiRequestBuilder info) {
        HtmlRenderer textRenderer = getController().createReaderView();
        // Out-of-range positions give null cross-references. Only the upper bound is checked, so
        // position must be non-negative.
        PageOpenRequest crossRefs = info.crossRefs != null && (position < info.crossRefs.size()) ? info.crossRefs.get(position) : null;

        ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
        ViewState viewState = new ViewState(textRenderer.renderContext, book, null);
        // The pattern is compiled on first use and kept on the renderer so later calls reuse it.
        if (textRenderer.xrefPattern == null) {
            // The Java string holds \\\\, which the regex reads as one literal backslash. "\xo
            // 3:16 \xt John" splits into the marker xo with "3:16 ", then xt with "John".
            textRenderer.xrefPattern = textRenderer.compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
        }
        String htmlContent = textRenderer.renderBodyWithClass(book, textRenderer.renderFootnotes(crossRefs, chapterNumbers, book, textRenderer.xrefPattern, "xt", viewState), "crossref", chapterNumbers, viewState);

        getTextConfigHelper().showFootnote(chapterNumbers, htmlContent, book);
    }

    @Override
    public final void onPageHidden(int i) {
        // Every screen except contents, including the feed, updates the reader line height.
        if (currentScreen != 51) {
            getState().settings2.lineHeight = i;

            AudioPlayerFragment player = getBookViewer();
            if (player != null) {
                int lineHeight = player.getViewSettings().lineHeight;
                ChapterFragment leftPage = player.getLeftPage();
                if (leftPage != null) {
                    leftPage.applyLineHeight(lineHeight);
                }
                ChapterFragment rightPage = player.getRightPage();
                if (rightPage != null) {
                    rightPage.applyLineHeight(lineHeight);
                }

                // Both pagers are updated so the pages beside the visible ones match.
                AudioPlayerFragment.updateAdjacentPagesVolume(player.pager, lineHeight);
                AudioPlayerFragment.updateAdjacentPagesVolume(player.secondaryPager, lineHeight);
            }
        }

        savePreferences();
    }

    public final void showTextOnImage(ScriptureReference bibleRef, String text, String audio) {
        enterFullScreen();

        // The fragment is shown through the activity held by the navigation helper, which then
        // refreshes its page.
        ActivityEventHandler _this = this.getNavHelper();
        TextOnImageFragment fragment = TextOnImageFragment.newInstance(bibleRef, MediaComposer.stripTrailingComma(text), audio);
        BaseReaderActivity2 activity = _this.activity;
        activity.callSuperShowFragment(fragment, "Text_On_Image");
        activity.onPageRefresh();
    }

    public final void showFootnote(BookModel book, int position, ApiRequestBuilder info) {
        HtmlRenderer textRenderer = getController().createReaderView();
        // Same bounds rule as cross-references: past the end gives null, and position must be
        // non-negative.
        DisplaySettings footnotes = info.updates != null && (position < info.updates.size()) ? info.updates.get(position) : null;

        ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
        ViewState viewState = new ViewState(textRenderer.renderContext, book, null);
        String htmlContent = textRenderer.renderBodyWithClass(book, textRenderer.writeFootnotes(footnotes, chapterNumbers, book, viewState), "footnote", chapterNumbers, viewState);

        getTextConfigHelper().showFootnote(chapterNumbers, htmlContent, book);
    }

    @Override
    public final void onPageReady() {
        startTask(new TaggedCallback(4, this, null, false));
    }

    public final void showGlossary(int linkIndex, BookModel book) {
        TextBlock note = null;
        if (book != null) {
            List<TextBlock> items = book.glossary.entries;
            // A null book or an index past the glossary's end shows nothing.
            if (linkIndex < items.size()) {
                note = items.get(linkIndex);
            }
        }

        if (note != null) {
            HtmlRenderer textRenderer = getController().createReaderView();
            ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
            textRenderer.begin();
            textRenderer.writeHead(null, book, null);
            textRenderer.append("<body class=\"glossary\">");
            // The footnote counter and collected numbers are reset so this popup's numbering
            // starts from zero.
            textRenderer.footnoteIndex = 0;
            chapterNumbers.clear();

            BookDocument entry = null;
            if (book != null) {
                entry = book.glossarySection();
            }
            textRenderer.renderItems(note.items, book, entry, null, textRenderer.output, chapterNumbers);

            textRenderer.closeBody();
            textRenderer.closeHtml();

            String footnoteHtml = textRenderer.output.toString();
            getTextConfigHelper().showFootnote(chapterNumbers, footnoteHtml, book);
        }
    }

    public final void recordHistory() {
        ReaderSession state = getState();
        if (state != null) {
            ScriptureReference position = getCurrentPosition();
            if (position != null) {
                HistoryList history = ((AppApplication) getApplicationContext()).getAppState().getHistory();

                boolean found = false;
                Date now = new Date();
                // Only the newest entry is compared with the current position, so the same
                // reference can still appear earlier in the history.
                HistoryEntry prevEntry = (history.isEmpty() ? null : history.get(history.size() - 1));
                if (prevEntry != null) {
                    if (position.equals(prevEntry.ref)) {
                        // Position is already the latest entry - nothing is added.
                        found = true;
                    } else {
                        Date prevDate = prevEntry.date;
                        if (prevDate != null) {
                            long diff = now.getTime() - prevDate.getTime();
                            // TimeUnit.convert truncates, so a gap of 4,999 ms counts as 4 seconds
                            // and the previous entry is replaced, while 5,000 ms counts as 5 and
                            // the entry is kept. Quick successive moves therefore leave only the
                            // last position.
                            if ((TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS) < 5) && !history.isEmpty()) {
                                // Replace an entry added less than five seconds ago.
                                history.remove(history.size() - 1);
                            }
                        }
                    }
                }

                if (!found) {
                    HistoryEntry entry = new HistoryEntry();
                    entry.date = now;
                    entry.ref = position;
                    history.add(entry);

                    // Trims the oldest entries from the front until the list fits the limit. With
                    // a limit of 3 and 4 entries, index 0 is removed.
                    while (history.size() > history.limit) {
                        history.remove(0);
                    }
                }

                // The position is shown even when no entry was added.
                showPosition(state.currentBook, state.currentChapter);
            }
        }
    }

    public final void openEntry(int linkIndex, ApiRequestBuilder info) {
        // An index past the end opens an empty link.
        String link = info.entries != null && (linkIndex < info.entries.size()) ? info.entries.get(linkIndex) : "";
        openLink(link, true);
    }

    public final void confirmCancelDownloads() {
        Translator translator = Translator.INSTANCE;
        MessageInfo messageInfo = new MessageInfo(translator.translate("Download_Cancel_Downloads"), translator.translate("Download_Cancel_Downloads_Confirm"));
        messageInfo.listener = new ActivityEventHandler(this, 5);
        messageInfo.useDefaultButtons();
        showMessage(messageInfo);
    }

    public final void updateMenuState() {
        super.refreshMenu();

        PlayerPool playerPool = getCommonHelper();

        PlayerSlot activePlayer = playerPool.getSlot(playerPool.currentIndex);
        // Playback restarts if either the current slot or the pool holds a player.
        if ((activePlayer != null ? activePlayer.player : null) != null || playerPool.currentPlayer != null) {
            AudioPlayerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.startPlayback();
            }
        }
    }

    public final void cancelSearch() {
        ChapterPopup search = this.activeSearch;
        if (search != null) {
            search.refresh();
        }

        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.getLeftPage();
            viewer.getRightPage();
        }
    }

    public final void openPlanSetup(PlanSetup plan) {
        String planId = plan.id;
        PlanSetupFragment fragment = new PlanSetupFragment();
        Bundle extras = new Bundle();
        extras.putString("plan-id", planId);
        fragment.setArguments(extras);
        super.showFragment(fragment, "Plan_Setup");
        currentScreen = 82;
        this.onPageRefresh();
    }

    public final void playRadio() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.stopAudio();
        }

        final Fragment radioFragment = getSupportFragmentManager().findFragmentByTag("Radio");
        // Whatever is tagged "Radio" must be an ImageAudioFragment, or the cast throws
        // ClassCastException.
        ImageAudioFragment imageFragment = radioFragment != null ? (ImageAudioFragment) radioFragment : null;
        if (imageFragment != null) {
            imageFragment.stopRadio();
        }

        ContentsRegistry contentsScreens = (ContentsRegistry) getState().readerConfig.screens;
        // With no contents screens configured, only the audio and radio are stopped.
        ContentsScreen firstScreen = contentsScreens.isEmpty() ? null : contentsScreens.get(0);
        if (firstScreen != null) {
            showContentsScreen(firstScreen.contentsId);
        }
    }

    public final void loadChapter(String audioRefId, PromptType promptType, boolean onUpdatesPending) {
        AudioPlayerFragment bookViewer = getBookViewer();
        if (bookViewer != null) {
            MediaExportHandler playerState = bookViewer.getExportHandler();

            if (onUpdatesPending) {
                bookViewer.updateNotificationControls();
            }

            ResourceItem selectedAudio;
            if (StringUtils.isNotBlank(audioRefId)) {
                AudioLibrary library = bookViewer.getAudioLibrary();
                BookDocument document = (BookDocument) playerState.host;
                AbstractCollection documentAudio;
                // The document's audio list is searched only when it is non-empty. Otherwise the
                // library is searched.
                if (document != null && (documentAudio = document.audioFiles) != null && !documentAudio.isEmpty()) {
                    if (document.audioFiles == null) {
                        document.audioFiles = new ResourceList(0);
                    }
                    selectedAudio = document.audioFiles.find(audioRefId);
                } else {
                    selectedAudio = null;
                }
                // Fall back to the audio library when the document has no match.
                if (selectedAudio == null) {
                    selectedAudio = library.resources.find(audioRefId);
                }
            } else {
                selectedAudio = null;
            }

            // Nothing is stopped or started unless an audio resource was resolved.
            if (selectedAudio != null) {
                PlayerPool playerPool = bookViewer.getRepository();
                if (playerPool != null) {
                    // The pool is stopped before the new file is looked up, so two files never
                    // play together.
                    playerPool.stop();
                }

                com.bumptech.glide.manager.s function = new com.bumptech.glide.manager.s(bookViewer, onUpdatesPending, promptType, 1);

                ResourceEntry entry = bookViewer.getAudioSource(selectedAudio);
                bookViewer.findAudioFile(new MediaItem2((BookDocument) playerState.host, entry, selectedAudio, null), function);
            }
        }
    }

    @Override
    public final int getFragmentContainerId() {
        return R.id.leftContainer;
    }

    public final void openContents() {
        if (this.canOpenContents()) {
            restoreFontPreferences();
            ContentsRegistry contentsScreens = (ContentsRegistry) getState().readerConfig.screens;
            String id = (!contentsScreens.isEmpty() ? contentsScreens.get(0) : null).contentsId;

            Fragment fragment = new ContentsFragment();
            Bundle extras = new Bundle();
            extras.putString("screen-id", id);
            fragment.setArguments(extras);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The contents fragment is added over the left container rather than replacing what is
            // there.
            transaction.add(R.id.leftContainer, fragment, "Contents");
            transaction.commit();

            // Marking the screen as contents makes later text-size changes go to the contents
            // size.
            currentScreen = 51;
            getScreenTracker().setScreen(51, id);
        }
    }

    public final void showScriptureReference(BookModel book, ScriptureReference ref, int requestId) {
        ReaderSession state = getState();
        if (ref != null) {
            String bookName = ref.book;
            // The prefix is resolved first, then the passed book, then the first book in
            // state.books that has the section. The first match wins.
            BookModel refBook = StringUtils.isNotBlank(ref.prefix) ? state.findBookByName(ref.prefix) : null;
            if ((refBook == null) && StringUtils.isNotBlank(ref.book)) {
                if ((book != null) && book.hasSection(bookName)) {
                    refBook = book;
                } else {
                    for (BookModel curBook : state.books) {
                        if (curBook.hasSection(bookName)) {
                            refBook = curBook;
                            break;
                        }
                    }
                }
            }
            BookDocument refSite = (refBook != null ? refBook.sites.getDocument(bookName) : null);

            if (refSite != null) {
                // The book is selected before the chapter is checked, so the selection changes
                // even when the chapter is invalid.
                setSelectedBook(refSite);

                final int sectionNo = ref.startChapter;
                boolean validChapter = false;
                List<Section> sections = refSite.getSections();
                if (sections != null) {
                    for (Section curSection : sections) {
                        // A chapter counts as valid only if some section's level equals the start
                        // chapter. Otherwise the reference is ignored.
                        if (curSection.level == sectionNo) {
                            validChapter = true;
                            break;
                        }
                    }
                }

                if (validChapter) {
                    final Section section = refSite.getSection(ref.startChapter);
                    // When an unmodified section still needs downloading, nothing is loaded or
                    // shown here. The original book, ref and requestId go to the download callback
                    // instead.
                    if ((section != null) && !section.modified && getController().getResourceLoader().needsDownload(refSite, refBook, section)) {
                        DataManager controller = getController();
                        controller.getResourceLoader().download(refBook, refSite, section, new PlatformCallback(this, book, ref, requestId));
                    }
                    else {
                        DataManager controller = getController();
                        controller.loadChapter(refBook, refSite, refSite.getSection(ref.startChapter), true);

                        // A requestId of 0 reads the normal display setting, 1 reads the popup
                        // setting, and any other value forces the viewer. Any setting other than
                        // "viewer" builds the popup below.
                        String viewMode = requestId == 0 ?
                                            getState().settings2.getSettings().getString("scripture-refs-display", "") :
                                            (requestId == 1 ?
                                                getState().settings2.getSettings().getString("scripture-refs-display-from-popup", "") :
                                                "viewer");
                        if (viewMode.equals("viewer")) {
                            // Opening a book other than the first panel's collapses the display to
                            // a single pane that holds only that book.
                            if (refBook != state.getFirstPanelBook()) {
                                getState().settings2.paneMode = PaneMode.SINGLE_PANE;

                                state.getPanels().clear();
                                state.getPanels().add(refBook);
                            }

                            getTextConfigHelper().refresh();
                            showPage(refBook, refSite, ref.startChapter, Integer.toString(ref.startVerse()), false);

                        } else {
                            HtmlRenderer textRenderer = getController().createReaderView();
                            textRenderer.includeDisciples = true;
                            ApiRequestBuilder chapterNumbers = new ApiRequestBuilder(1);
                            textRenderer.begin();

                            // The popup head is written with a smaller text size.
                            ReaderSettings settings = textRenderer.settings;
                            int textSize = settings.textSize;
                            // The cast truncates. A size of 20 becomes 18, and 15 becomes 13.
                            settings.setLandscapeTextSize((int) (textSize * 0.9));
                            textRenderer.writeHead(null, refBook, null);
                            // The size must be restored right after writeHead, or the rest of the
                            // rendering would keep the reduced size.
                            textRenderer.settings.setLandscapeTextSize(textSize);

                            StringBuilder report = new StringBuilder();
                            report.setLength(0);
                            textRenderer.footnoteIndex = 0;
                            chapterNumbers.clear();

                            BookDocument site = refBook.sites.getDocument(ref.book);
                            Section section1 = null;
                            if (site != null) {
                                section1 = site.getSection(ref.startChapter);
                            }
                            FontFaceList paraList = new FontFaceList();

                            if (section1 != null) {
                                Section section2 = null;

                                if (ref.endChapter > ref.startChapter) {
                                    // The first chapter is collected from the start verse through
                                    // its own last verse.
                                    int endVerse = StringUtils.parseDigitsInt(section1.lastVerse());
                                    int startVerse = ref.startVerse();
                                    section1.collectSection(paraList, textRenderer.getTextStyleCatalog(), startVerse, endVerse);

                                    // Add up to two following chapters until the end chapter is reached.
                                    int count = 1;
                                    boolean finished = false;
                                    section2 = section1;
                                    // count starts at 1 and the loop stops before 3, so at most
                                    // two chapters follow the first. A reference from chapter 3 to
                                    // chapter 7 collects chapters 3, 4 and 5 and stops without
                                    // reaching 7.
                                    while (!finished && (count < 3)) {
                                        Section section3 = null;
                                        if (section2 != null) {
                                            // The following chapter is found by its position in
                                            // site.pages, not by its number. The loop ends early
                                            // at the last page.
                                            int ind = site.pages.indexOf(section2);
                                            if (ind < (site.pages.size() - 1)) {
                                                section3 = site.pages.get(ind + 1);
                                            }
                                        }

                                        if (section3 != null) {
                                            // Only the end chapter is cut at the end verse.
                                            // Chapters in between are collected with verse bounds
                                            // 0 and 0.
                                            if (section3.level == ref.endChapter) {
                                                endVerse = ref.endVerse();
                                                section3.collectSection(paraList, textRenderer.getTextStyleCatalog(), 0, endVerse);
                                                finished = true;
                                            } else {
                                                section3.collectSection(paraList, textRenderer.getTextStyleCatalog(), 0, 0);
                                            }
                                            count++;
                                            section2 = section3;
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    int endVerse = ref.endVerse();
                                    // Without an end verse the popup holds only the start verse.
                                    // For example, 3:16 collects verses 16 to 16.
                                    if (endVerse <= 0) {
                                        endVerse = ref.startVerse();
                                    }
                                    int startVerse = ref.startVerse();
                                    section1.collectSection(paraList, textRenderer.getTextStyleCatalog(), startVerse, endVerse);
                                }

                                // Drop trailing headings and empty entries.
                                if (!paraList.isEmpty()) {
                                    ContentEntry item = paraList.get(paraList.size() - 1);
                                    AbstractCollection itemMarkup = textRenderer.getTextStyleCatalog().getMarkers(item.type);
                                    // Removes entries from the end until the last one has content
                                    // and is not a section heading. The check on an empty list
                                    // stops the loop before get(-1) is called.
                                    while (itemMarkup.contains(MarkerType.SECTION_HEADING) || !StringUtils.isNotBlank(item.content)) {
                                        paraList.remove(paraList.size() - 1);
                                        if (paraList.isEmpty()) {
                                            break;
                                        }
                                        item = paraList.get(paraList.size() - 1);
                                        itemMarkup = textRenderer.getTextStyleCatalog().getMarkers(item.type);
                                    }
                                }
                            }

                            report.append("<body class=\"");
                            report.append("scrpopup");
                            report.append("\">");

                            if (textRenderer.includeDisciples) {
                                AbstractCollection links = chapterNumbers.ensureSongs();
                                links.add(ref);

                                // The link target is the reference's index in the collected list.
                                // The first reference gives href "L-0".
                                int index = links.size() - 1;
                                String styling = "icon-launch ";
                                // A layout-direction of 1 floats the icon left. Any other value
                                // floats it right.
                                styling = styling.concat(textRenderer.book.settings2.featureFlags.getIntValue(0, "layout-direction") == 1 ? "float-left" : "float-right");
                                textRenderer.append(textRenderer.openDiv(styling, null));

                                styling = "<img src=\"" + textRenderer.getImagePath(textRenderer.book.settings2.isNightTheme() ?  "ic_launch_24_white.png" : "ic_launch_24_black.png") + "\" />";
                                textRenderer.append("<a href=\"L-" + index + "\">" + styling + "</a>");

                                textRenderer.append("</div>");
                            }

                            report.append(textRenderer.wrapElement("ref", null, textRenderer.formatText("ref", ReaderSession.formatReference(refBook, ref, true, true))));

                            // Spaces are removed before the literal "\s" tokens become spaces, so
                            // only those tokens remain as spaces. For example, "a b\sc" becomes
                            // "ab c" before Unicode escapes are unescaped.
                            textRenderer.allowedChars = StringUtils.unescapeUnicode(textRenderer.book.getAllowedCharacters(refBook, site).replace(" ", "").replace("\\s", " "));

                            if (!paraList.isEmpty()) {
                                textRenderer.renderItems(paraList, refBook, site, section1, report, chapterNumbers);
                            }

                            report.append("</body>");
                            textRenderer.append(report.toString());
                            textRenderer.closeHtml();

                            String html = textRenderer.output.toString();
                            getTextConfigHelper().showFootnote(chapterNumbers, html, refBook);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the superclass version directly, bypassing any override in this class or its
     * subclasses.
     */
    private void callSuperRefreshMenu() {
        super.refreshMenu();
    }

    /**
     * Calls the superclass version directly, bypassing any override in this class or its
     * subclasses.
     */
    private void callSuperShowFragment(AppFragment fragment, String tag) {
        super.showFragment(fragment, tag);
    }

}
