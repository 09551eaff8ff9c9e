package app.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import app.ui5.ZoomTapImageView;

import androidx.fragment.app.Fragment;

import app.assistant.ContentsRegistry;
import app.feed.ChapterShareManager;
import app.html.HtmlRenderer;
import app.network2.ApiRequestBuilder;
import app.quiz.Quiz;
import app.quiz.QuizQuestion;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PopupListener;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui.WebActionHandler;
import app.ui.WebPageFragment;
import app.ui3.LinkListener;
import app.ui3.MenuPaneListener;
import app.ui4.BaseActivity;
import app.util3.StringUtils;
import app.util3.Translator;
import search.VerseRange;

/**
 * One page of the book pager: a chapter of a book (document) of a collection (model), shown in a
 * web view. The pager hands it "book-id" (the document's page label), "book-collection-id",
 * "page-index" (the page of the document) and "pane-index" (0 for the first pane, 1 for the
 * second). Links in the page arrive through a WebActionHandler of kind 4; taps on verses select
 * them (selectedLabels); audio playback highlights the current phrase (highlightText).
 */
public class ChapterFragment extends WebPageFragment {

    public int fragmentId;
    public String bookId = "";
    public String collectionId = "";
    public int pageIndex;
    public int panelIndex;
    public boolean visibleToUser = false;
    /**
     * True once displayPage has written the page, so a later displayPage does not render again.
     */
    public boolean pageShown = false;
    public Section chapterInfo;
    public final ContentsRegistry selectedLabels = new ContentsRegistry(11);
    public ChapterPopup textPopup = null;
    public Handler handler;

    public Activity activity;
    public Activity host;
    public SelectedTextListener chapterListener;
    public LinkListener linkListener;
    public BookListener readerHost;
    public ToolbarListener menuHost;
    public ContentsMenuListener scrollListener;
    public PopupListener actionListener;
    public MenuPaneListener menuPaneListener;

    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public boolean fullScreenOnDoubleTap = true;
    public boolean tapHandled = false;
    public long lastTime = 0L;
    public long lastZoomTime = 0L;
    public boolean linkHandled = false;

    public View previousButton;
    public View nextButton;
    public int previousButtonBottomMargin = 0;
    public int nextButtonBottomMargin = 0;
    public ZoomTapImageView imageView;
    public boolean showsBorder = false;
    public boolean pendingRefresh = false;
    /**
     * Pixels of the page hidden under a bar laid over its top; phrase highlighting scrolls below it.
     */
    public int headerOffset = 0;
    public String focusVerse;
    public String targetVerse;
    public boolean retryPending = false;
    public int pendingPosition = -1;
    /**
     * Id of the chapter request the page waits for (a reply under another id is ignored), its
     * result, and the id of the last failed request whose message was shown.
     */
    public String pendingKey;
    public Object pendingResult;
    public String lastMessageId;

    // Reading-plan progress: while the plan's progress block shows, the page reports how far it
    // has been scrolled (scrollY, lastScrollY at lastScrollTime) and keeps a scroll state to save.
    public boolean planProgressVisible = false;
    public boolean stateChanged = false;
    public int scrollY = 0;
    public int lastScrollY = 0;
    public long lastScrollTime = 0L;
    public VerseRange savedScrollState = null;
    /**
     * True once an assistant task reply has been shown in the page.
     */
    public boolean taskResponseShown = false;

    // Quiz state: the quiz page shows one question at a time (currentPage), the timer counts down
    // from quizTimeLimit ms since quizStartTime.
    public int currentPage = 0;
    public int quizPage = 0;
    public boolean quizActive = false;
    public boolean quizTimerActive = false;
    public long quizStartTime = 0L;
    public long quizTimeLimit = 0L;
    public QuizTimerTask quizTimerTask = null;

    /**
     * Moves the pane's pager one page back or forward. Each pane of the reader has its own pager.
     */
    public static void changePage(ChapterFragment fragment, boolean forward) {
        AudioPlayerFragment reader = fragment.getAudioPlayer();
        if (reader != null) {
            int index = reader.getAdjacentPageIndex(forward);
            if (index >= 0) {
                reader.pager.setCurrentItem(index, true);
            }
        }
    }

    /**
     * Shows part of an assistant reply in the page (the AI manager turns it into script).
     */
    public static void appendResponse(ChapterFragment fragment, String text) {
        if (fragment.handler != null) {
            fragment.handler.post(new WebViewTask(fragment, text, 6));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fragmentId = args.getInt("fragment-id");
            bookId = args.getString("book-id", "");
            collectionId = args.getString("book-collection-id", "");
            pageIndex = args.getInt("page-index");
            panelIndex = args.getInt("pane-index");
        }
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The host activity is every listener the page reports to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            activity = a;
            host = a;
            if (a instanceof SelectedTextListener) {
                chapterListener = (SelectedTextListener) a;
            }
            if (a instanceof LinkListener) {
                linkListener = (LinkListener) a;
            }
            if (a instanceof BookListener) {
                readerHost = (BookListener) a;
            }
            if (a instanceof ToolbarListener) {
                menuHost = (ToolbarListener) a;
            }
            if (a instanceof ContentsMenuListener) {
                scrollListener = (ContentsMenuListener) a;
            }
            if (a instanceof PopupListener) {
                actionListener = (PopupListener) a;
            }
            if (a instanceof MenuPaneListener) {
                menuPaneListener = (MenuPaneListener) a;
            }
        }
    }

    @Override
    public void onWebViewCreated() {
        webView.setActionHandler(new WebActionHandler(4, this));
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(new TapGestureListener(0, this));
        scaleDetector = new ScaleGestureDetector(getContext(), new ZoomGestureListener(0, this));
        webView.setOnTouchListener(new MultiTouchListener(1, this));
    }

    @Override
    public void onWebViewReady() {
        pageShown = false;
        displayPage();
    }

    /**
     * The collection this page belongs to, found by its id; the first book when none matches.
     */
    public final BookModel getCurrentBook() {
        ReaderSession session = getBookContext();
        if (session == null) {
            return null;
        }
        BookModel book = session.findBookByName(collectionId);
        return book != null ? book : session.getFirstBook();
    }

    /**
     * The book (document) of the collection that this page shows.
     */
    public final BookDocument getCurrentDocument() {
        BookModel book = getCurrentBook();
        if (book == null) {
            return null;
        }
        BookDocument document = StringUtils.isNotBlank(bookId) ? book.sections.findNamed(bookId) : null;
        return document != null ? document : book.firstSection();
    }

    /**
     * The chapter (page) shown: the document's intro page comes first when it has front matter.
     */
    public final Section getCurrentChapterInfo() {
        BookDocument document = getCurrentDocument();
        if (document == null) {
            return null;
        }
        if (document.hasFrontMatter()) {
            if (pageIndex == 0) {
                return document.getIntroPage();
            }
            java.util.List pages = document.getPages();
            int index = pageIndex - 1;
            return index >= 0 && index < pages.size() ? (Section) pages.get(index) : null;
        }
        java.util.List pages = document.getPages();
        return pageIndex >= 0 && pageIndex < pages.size() ? (Section) pages.get(pageIndex) : null;
    }

    /**
     * The chapter the selected verses are in.
     */
    public final Section getSelectedSection() {
        return chapterInfo != null ? chapterInfo : getCurrentChapterInfo();
    }

    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The links of the page shown (notes, cross-references, references, annotations) that its
     * F-, X-, R- and A- links index, as the renderer collected them for the chapter.
     */
    public final ApiRequestBuilder getPageData() {
        Section chapter = chapterInfo != null ? chapterInfo : getCurrentChapterInfo();
        return chapter != null ? chapter.progress : null;
    }

    public final BookPosition getPageState() {
        return new BookPosition(getCurrentDocument(), getCurrentBook(), getCurrentChapterInfo());
    }

    /**
     * The reference of the chapter shown, without verses, built as HtmlRenderer builds a page's.
     */
    public final ScriptureReference getCurrentReference() {
        BookDocument document = getCurrentDocument();
        Section chapter = getCurrentChapterInfo();
        return document != null && chapter != null ? new ScriptureReference(document.pageLabel, chapter.level, null) : null;
    }

    public final String getPageTitle() {
        BookDocument document = getCurrentDocument();
        Section chapter = getCurrentChapterInfo();
        String title = document != null ? document.pageLabel : bookId;
        return chapter != null ? title + " " + chapter.title : title;
    }

    /**
     * Renders the chapter into the web view once the view is there; a page already shown is not
     * rendered again until reload.
     */
    public final void displayPage() {
        if (webView == null || pageShown) {
            return;
        }
        BookDocument document = getCurrentDocument();
        BookModel book = getCurrentBook();
        if (document == null || book == null) {
            return;
        }
        chapterInfo = getCurrentChapterInfo();
        HtmlRenderer renderer = new HtmlRenderer(getBookContext());
        String html = renderer.renderPage(document, book, chapterInfo);
        webView.loadHtml(html);
        pageShown = true;
    }

    /**
     * Reloads the page from the model, e.g. after a change of font size or highlights.
     */
    public final void reload() {
        pageShown = false;
        displayPage();
    }

    /**
     * The pager made this page the primary one: it becomes the session's current chapter.
     */
    public final void onPrimaryItem() {
        ReaderSession session = getBookContext();
        BookDocument document = getCurrentDocument();
        if (session != null && document != null && panelIndex == 0) {
            session.setCurrentChapter(document);
        }
        displayPage();
    }

    /**
     * Runs the script in the page on the main thread.
     */
    public final void runScript(String script) {
        if (handler != null) {
            handler.post(new WebViewTask(this, script, 0));
        }
    }

    /**
     * Hands the text to the system's share sheet.
     */
    public final void shareText(String content) {
        ChapterShareManager shareManager = new ChapterShareManager(getActivity(), getAppStore());
        shareManager.shareText(Translator.INSTANCE.translate("Share_Text"), content);
    }

    public final boolean hasSelection() {
        return !selectedLabels.isEmpty();
    }

    /**
     * The reader this page is shown in, or null when it is not in one.
     */
    public final AudioPlayerFragment getAudioPlayer() {
        Fragment parent = getParentFragment();
        return parent instanceof AudioPlayerFragment ? (AudioPlayerFragment) parent : null;
    }

    public final void clearSelection() {
        if (!selectedLabels.isEmpty()) {
            selectedLabels.clear();
            deselectAllElements();
        }
    }

    public final void deselectAllElements() {
        runScript("deselectAllElements();");
    }

    /**
     * Shows or hides the reader's selection bar to match selectedLabels. False when there is no
     * reader to show it.
     */
    public final boolean updateSelectionPanel() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader == null) {
            return false;
        }
        if (selectedLabels.isEmpty()) {
            reader.hidePanels();
        } else {
            reader.recordSelection();
        }
        return true;
    }

    /**
     * Sets the background of the elements of one verse or phrase (its id and the ids with suffixes
     * a-z and +n, as modifyClassOfElements finds them); an empty colour takes the highlight off.
     * With scroll, the element is brought into view below headerOffset.
     */
    public final void highlightText(String id, String color, boolean scroll, int position) {
        StringBuilder js = new StringBuilder();
        js.append("(function(){var ids=['").append(id).append("'];");
        js.append("for(var c=97;c<=122;c++){ids.push('").append(id).append("'+String.fromCharCode(c));}");
        js.append("var first=null;for(var k=0;k<ids.length;k++){var n=0;var el=document.getElementById(ids[k]);");
        js.append("while(el){el.style.backgroundColor='").append(color).append("';if(!first){first=el;}n++;");
        js.append("el=document.getElementById(ids[k]+'+'+n);}}");
        if (scroll) {
            js.append("if(first){window.scrollTo(0,first.getBoundingClientRect().top+window.pageYOffset-")
                    .append(headerOffset).append(");}");
        }
        js.append("})();");
        runScript(js.toString());
    }

    /**
     * The id of a verse's anchor in the page: "v" and the first run of digits of the verse, so
     * "12a" and "12-14" both give v12.
     */
    public final String getVerseElementId(String verse) {
        return "v" + StringUtils.firstDigitRun(verse);
    }

    public final void scrollToElement(String id) {
        runScript("(function(){var el=document.getElementById('" + id + "');if(el){el.scrollIntoView();}})();");
    }

    /**
     * Scrolls the page to a vertical position in pixels, as saved before a reload.
     */
    public final void goToPosition(int position) {
        if (webView != null) {
            webView.goToPosition(position, false);
        }
    }

    public final void scrollToTop() {
        runScript("window.scrollTo(0,0);");
    }

    /**
     * Scrolls to the first verse of the range; with select the verses are marked as well.
     */
    public final void scrollToVerse(VerseRange range, boolean select) {
        if (range == null) {
            return;
        }
        String id = getVerseElementId(Integer.toString(range.startVerse));
        scrollToElement(id);
        if (select) {
            runScript("selectElements('" + id + "');");
        }
    }

    public final void applyFontSize(int fontSize) {
        if (webView != null) {
            webView.getSettings().setTextZoom(fontSize * 100 / Math.max(1, getConfig().getMinTextSize()));
        }
    }

    public final void pauseAudio() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.pausePlayback();
        }
    }

    // Quiz

    public final Quiz getQuiz() {
        BookDocument document = getCurrentDocument();
        return document != null ? document.getLayoutCache() : null;
    }

    /**
     * The question on the quiz page: page 0 is the start page, page n shows question n.
     */
    public final QuizQuestion getCurrentQuizQuestion() {
        Quiz quiz = getQuiz();
        int index = currentPage - 1;
        if (quiz == null || index < 0 || index >= quiz.questions.size()) {
            return null;
        }
        return (QuizQuestion) quiz.questions.get(index);
    }

    public final long getQuizTimeElapsed() {
        return quizTimerActive ? System.currentTimeMillis() - quizStartTime : 0L;
    }

    /**
     * Starts the countdown for the current question when the quiz has a time limit.
     */
    public final void startQuizTimer() {
        Quiz quiz = getQuiz();
        int seconds = quiz != null ? quiz.getTimeLimitSeconds() : 0;
        if (seconds > 0 && handler != null) {
            quizTimeLimit = seconds * 1000L;
            quizStartTime = System.currentTimeMillis();
            quizTimerActive = true;
            quizPage = currentPage;
            if (quizTimerTask == null) {
                quizTimerTask = new QuizTimerTask(this, 1);
            }
            handler.postDelayed(quizTimerTask, 100);
        }
    }

    public final void stopQuizTimer() {
        if (quizTimerActive) {
            quizTimerActive = false;
            if (handler != null && quizTimerTask != null) {
                handler.removeCallbacks(quizTimerTask);
            }
            runScript("stopQuizQuestionTimer()");
        }
    }

    public final void selectAnswer(int index, boolean stopSpeech) {
        runScript("selectQuizAnswer(" + index + ")");
    }

    public final void goToNextQuestion() {
        runScript("goToNextQuizQuestion()");
    }

    public final void updateQuestionState(QuizQuestion question, boolean answered) {
        Quiz quiz = getQuiz();
        if (quiz != null) {
            int number = quiz.questions.indexOf(question) + 1;
            runScript("setQuizQuestionStatus(" + number + ", '" + (answered ? "answered" : "timed-out") + "')");
        }
    }

    @Override
    public void onDestroy() {
        stopQuizTimer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
