package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import app.ui5.ZoomTapImageView;

import androidx.fragment.app.Fragment;

import app.assistant.ContentsRegistry;
import app.feed.ChapterShareManager;
import app.html.HtmlRenderer;
import app.html.PaneMode;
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

import java.io.IOException;
import java.io.InputStream;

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
        addNavigationButtons();
    }

    /**
     * A single-pane Bible chapter gets previous and next chapter buttons over the foot of its page,
     * in the space HtmlRenderer leaves below the text for them ("show-chapter-next-previous-buttons").
     */
    public final void addNavigationButtons() {
        BookDocument document = getCurrentDocument();
        if (!getConfig().getSettings().getBoolean("show-chapter-next-previous-buttons") || getConfig().paneMode != PaneMode.SINGLE_PANE
                || !BookDocument.hasLanguage(document) || BookDocument.isQuiz(document)) {
            return;
        }
        // The web view moves into a frame that lays the buttons over it.
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        int index = container.indexOfChild(webView);
        container.removeView(webView);
        FrameLayout frame = new FrameLayout(requireContext());
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        String[] titles = {"Navigation_Previous_Chapter", "Navigation_Next_Chapter"};
        int[] icons = {2131231080, 2131231079};
        for (int i = 0; i < 2; i++) {
            ImageButton button = new ImageButton(requireContext());
            button.setImageResource(icons[i]);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setContentDescription(Translator.INSTANCE.translate(titles[i]));
            button.setOnClickListener(new NavClickListener(this, i));
            frame.addView(button, new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48),
                    Gravity.BOTTOM | (i == 0 ? Gravity.START : Gravity.END)));
        }
        container.addView(frame, index, params);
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
        // A chapter of a Bible added from the platform is fetched first (unless its last request
        // failed); the reply shows it (DualDispatchRunnable 3, DispatchRunnable 3).
        if (pendingKey == null && chapterInfo != null && !chapterInfo.modified) {
            String key = ChapterShareManager.cacheKey(document, book, chapterInfo);
            pendingKey = key.equals(lastMessageId) ? null : key;
            if (pendingKey != null && getPageCache().requestChapter(book, document, chapterInfo, new ChapterRequestCallback(this, key, 0))) {
                return;
            }
            pendingKey = null;
        }
        renderer = new HtmlRenderer(getBookContext());
        String html = BookDocument.isQuiz(document) ? renderQuizPage(document, book) : renderer.renderPage(document, book, chapterInfo);
        // The page's CSS holds the text size it is rendered with; the zoom is what a later size adds.
        renderedTextSize = getConfig().landscapeTextSize;
        applyFontSize(renderedTextSize);
        webView.loadHtml(html);
        pageShown = true;
        showPicture(document, chapterInfo);
    }

    /**
     * A picture story's page shows its picture (the page's label, a file under illustrations, as
     * the renderer resolves images) above its text, in the image view FragmentAction pauses and
     * resumes.
     */
    public final void showPicture(BookDocument document, Section page) {
        if (!BookDocument.isPictureStory(document) || page == null || StringUtils.isBlank(page.label) || getActivity() == null) {
            return;
        }
        try (InputStream in = getActivity().getAssets().open("illustrations/" + StringUtils.getFileName(page.label))) {
            if (imageView == null) {
                imageView = new ZoomTapImageView(getActivity());
                getMainContainer().addView(imageView, 0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            imageView.setImageDrawable(Drawable.createFromStream(in, page.label));
        } catch (IOException e) {
            Log.e("AB-ChapterFragment", "No picture " + page.label);
        }
    }

    /**
     * The quiz page asked for in quizPage. Without an introduction page the quiz starts at its
     * first question.
     */
    public final String renderQuizPage(BookDocument document, BookModel book) {
        Quiz quiz = document.getLayoutCache();
        app.quiz.QuizHtmlPage page = new app.quiz.QuizHtmlPage(getBookContext(), book, document);
        getPageCache().setAssetBaseUrl(page);
        if (quizPage <= 0 && !quiz.settings.getBoolean("introduction-page") && !page.isLocked(quiz)) {
            quizPage = 1;
        }
        onContentReady();
        return page.buildPage(quiz, quizPage);
    }

    /**
     * Reloads the page from the model, e.g. after a change of font size or highlights.
     */
    public final void reload() {
        pageShown = false;
        displayPage();
    }

    /**
     * The reader took new theme colours (AudioPlayerFragment.onBarStyleApplied): the page is
     * rendered again in them.
     */
    @Override
    public final void onBarStyleApplied() {
        reload();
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
            reader.showSelectionBar();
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
     * The id of a verse's block in the page: the first run of digits of the verse, so "12a" and
     * "12-14" both give 12 (the page's fadeElement then tries 12a).
     */
    public final String getVerseElementId(String verse) {
        return StringUtils.firstDigitRun(verse);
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
            webView.getSettings().setTextZoom(fontSize * 100 / Math.max(1, renderedTextSize));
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

    /**
     * Submits the answer as a tap on it would (the page sends Q-ANSWER- back); with stopSpeech the
     * question being read aloud stops first.
     */
    public final void selectAnswer(int index, boolean stopSpeech) {
        if (stopSpeech) {
            stopPageAudio();
        }
        runScript("selectQuizAnswer(" + index + ")");
    }

    /**
     * Moves the quiz to the next question page (after the last question, its result page).
     */
    public final void goToNextQuestion() {
        goToNextPage();
    }

    public final void updateQuestionState(QuizQuestion question, boolean answered) {
        Quiz quiz = getQuiz();
        if (quiz != null) {
            int number = quiz.questions.indexOf(question) + 1;
            // The status cell's classes: correct, incorrect, or unanswered when time ran out.
            String status = !answered ? "unanswered" : question.visited ? "correct" : "incorrect";
            runScript("setQuizQuestionStatus(" + number + ", '" + status + "')");
        }
    }

    @Override
    public void onDestroy() {
        stopQuizTimer();
        stopPageAudio();
        if (speech != null) {
            speech.shutdown();
            speech = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    // Assistant chat: true while the page shows a chat (ASSISTANT- links) instead of the chapter.
    public boolean chatMode = false;

    public final void setChatMode(boolean on) {
        chatMode = on;
    }

    // Sounds and speech of the quiz page: the audio named in A- links and quiz answers, and the
    // spoken question and feedback.
    public app.media.AudioEngine pageAudio = null;
    public android.speech.tts.TextToSpeech speech = null;
    public boolean speechReady = false;

    /**
     * Plays an audio file named by the page (an asset path, a file path, a URL, or a name under
     * the assets' audio folder). The listener is told once the file has played to its end, or at
     * once when there is nothing to play.
     */
    public final void playAudio(String file, final app.media.AudioEventListener listener) {
        stopPageAudio();
        Context context = getContext();
        if (!StringUtils.isNotBlank(file) || context == null) {
            if (listener != null) {
                listener.onAudioEvent(null);
            }
            return;
        }
        final app.media.AudioEngine engine = new app.media.AudioEngine(context);
        engine.setCompletionListener(new app.media.AudioCompletionListener() {
            @Override
            public void onCompletion(app.media.AudioEngine finished) {
                if (pageAudio == finished) {
                    pageAudio = null;
                }
                finished.release();
                if (listener != null) {
                    listener.onAudioEvent(finished);
                }
            }
        });
        String path = file.trim();
        if (!path.contains("://") && !path.startsWith("/") && !path.contains("/")) {
            engine.prepare(context, "audio/" + path);
        }
        if (!engine.isReady()) {
            engine.prepare(context, path);
        }
        if (!engine.isReady()) {
            engine.release();
            if (listener != null) {
                listener.onAudioEvent(null);
            }
            return;
        }
        pageAudio = engine;
        engine.play();
    }

    /**
     * Speaks the text with the device's text-to-speech engine; the listener is told when it has
     * been spoken, or at once when it can't be.
     */
    public final void speakText(final String text, final app.media.AudioCompletionListener listener) {
        Context context = getContext();
        if (!StringUtils.isNotBlank(text) || context == null) {
            if (listener != null) {
                listener.onCompletion(null);
            }
            return;
        }
        final Runnable speak = new Runnable() {
            @Override
            public void run() {
                if (speech == null || !speechReady) {
                    if (listener != null) {
                        listener.onCompletion(null);
                    }
                    return;
                }
                speech.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        finish();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        finish();
                    }

                    private void finish() {
                        if (listener != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompletion(null);
                                }
                            });
                        }
                    }
                });
                speech.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, Long.toString(System.nanoTime()));
            }
        };
        if (speech == null) {
            speech = new android.speech.tts.TextToSpeech(context.getApplicationContext(), new android.speech.tts.TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    speechReady = status == android.speech.tts.TextToSpeech.SUCCESS;
                    speak.run();
                }
            });
        } else {
            speak.run();
        }
    }

    /**
     * Stops the page's own sound and speech (not the reader's chapter audio).
     */
    public final void stopPageAudio() {
        app.media.AudioEngine engine = pageAudio;
        pageAudio = null;
        if (engine != null) {
            engine.release();
        }
        if (speech != null && speechReady) {
            speech.stop();
        }
    }

    /**
     * The reader paused its audio: the page's own sounds stop too.
     */
    public final void onAudioPaused() {
        stopPageAudio();
    }

    /**
     * The reader started playing: a verse selection ends, as selections are ignored while audio
     * plays.
     */
    public final void onAudioStarted() {
        clearSelection();
        updateSelectionPanel();
    }

    // Quiz answers. The quiz page's answers are elements "quiz-answer-" + index (the index that
    // selectQuizAnswer sends back in Q-ANSWER-), coloured with changeAnswerColor.

    public final String getAnswerElementId(int index) {
        return "quiz-answer-" + index;
    }

    /**
     * A colour of the current theme preset, as the quiz page's head reads them.
     */
    public final String getThemeColor(String name, String fallback) {
        app.settings2.ReaderSettings settings = getConfig();
        String color = settings != null ? settings.fontRegistry.getString(name, settings.getPresetName()) : null;
        return StringUtils.isNotBlank(color) ? color : fallback;
    }

    /**
     * Shows in the header that the question has been answered, right or wrong, and the score.
     */
    public final void showAnswerResult(QuizQuestion question, boolean correct) {
        Quiz quiz = getQuiz();
        runScript("markQuizQuestionAnswered()");
        updateQuestionState(question, true);
        if (quiz != null) {
            runScript("setQuizHeaderScore(" + quiz.countCorrect() + ")");
        }
    }

    /**
     * Colours the chosen answer in the right- or wrong-answer colours.
     */
    public final void markAnswer(int index, boolean correct) {
        String textColor = correct ? getThemeColor("QuizRightAnswerTextColor", "white") : getThemeColor("QuizWrongAnswerTextColor", "white");
        String backgroundColor = correct ? getThemeColor("QuizRightAnswerBackgroundColor", "green") : getThemeColor("QuizWrongAnswerBackgroundColor", "red");
        runScript("changeAnswerColor('" + getAnswerElementId(index) + "', '" + textColor + "', '" + backgroundColor + "')");
    }

    /**
     * Shows the explanation of the chosen answer, and the next button when showNext is set
     * (auto-advance off). As the quiz file has them, a text explanation is the answer's hint (else
     * the question's label) and an image explanation the answer's feedback (else the question's
     * hint).
     */
    public final void showCorrectAnswer(QuizQuestion question, app.quiz.Answer choice, boolean showNext) {
        String text = choice != null && StringUtils.isNotBlank(choice.hint) ? choice.hint : question != null ? question.label : null;
        String image = choice != null && StringUtils.isNotBlank(choice.feedback) ? choice.feedback : question != null ? question.hint : null;
        StringBuilder html = new StringBuilder();
        if (StringUtils.isNotBlank(text)) {
            html.append(android.text.TextUtils.htmlEncode(text).replace("\n", "<br>"));
        }
        if (StringUtils.isNotBlank(image)) {
            if (html.length() > 0) {
                html.append("<br>");
            }
            html.append("<img src=\"").append(android.text.TextUtils.htmlEncode(image)).append("\" />");
        }
        if (html.length() > 0) {
            String js = "'" + escapeScriptString(html.toString()).replace("\n", "\\n") + "'";
            runScript(showNext ? "showExplanationAndNextButton(" + js + ")" : "showExplanation(" + js + ")");
        } else if (showNext) {
            runScript("showNextButton()");
        }
    }

    /**
     * The quiz's responses to a right ("ra" lines, kept in quiz.pending) or wrong ("wa" lines,
     * quiz.groups) answer that are (audio true) or are not (false) audio files; one of them is
     * picked at random.
     */
    public final String pickQuizResponse(boolean correct, boolean audio) {
        Quiz quiz = getQuiz();
        if (quiz == null) {
            return "";
        }
        java.util.ArrayList candidates = new java.util.ArrayList();
        for (Object o : correct ? quiz.pending : quiz.groups) {
            String response = (String) o;
            if (StringUtils.isNotBlank(response)
                    && app.feed.TextFormat.isAudio(app.feed.TextFormat.getFileType(response.trim())) == audio) {
                candidates.add(response.trim());
            }
        }
        return candidates.isEmpty() ? "" : (String) candidates.get(new java.util.Random().nextInt(candidates.size()));
    }

    /**
     * The sound played after an answer: one of the quiz's audio responses; blank when it has none.
     */
    public final String getAnswerAudio(boolean correct) {
        return pickQuizResponse(correct, true);
    }

    /**
     * The text spoken after an answer or when time runs out: one of the quiz's text responses.
     */
    public final String getFeedbackText(boolean correct) {
        return pickQuizResponse(correct, false);
    }

    /**
     * After an answer (and its sound): a wrong answer shows the right one; then the quiz moves on
     * after "auto-advance-delay" ms with auto-advance, or shows the next button without it.
     */
    public final void afterAnswer(final QuizQuestion question, app.quiz.Answer choice) {
        if (question == null || question != getCurrentQuizQuestion()) {
            return;
        }
        Quiz quiz = getQuiz();
        boolean correct = choice != null && choice.correct;
        if (!correct) {
            int right = question.findSelectedIndex();
            if (right >= 0) {
                markAnswer(right, true);
            }
        }
        if (quiz != null && quiz.settings.getBoolean("auto-advance")) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (question == getCurrentQuizQuestion()) {
                            goToNextQuestion();
                        }
                    }
                }, Math.max(0, quiz.settings.getIntOr(2000, "auto-advance-delay")));
            }
        } else if (!correct) {
            showCorrectAnswer(question, choice, true);
        }
    }

    /**
     * Reads the current question aloud: part 0 is the question (its caption), parts 1..n its
     * answers; each part is read after the one before it.
     */
    public final void readQuestion(final int part) {
        final QuizQuestion question = getCurrentQuizQuestion();
        if (question == null || question.locked) {
            return;
        }
        String text = null;
        int index = part;
        while (text == null && index <= question.items.size()) {
            if (index == 0) {
                text = StringUtils.isNotBlank(question.caption) ? question.caption : question.hint;
            } else {
                // An answer's text is its key (an image or link answer has an empty one).
                app.quiz.Answer answer = (app.quiz.Answer) question.items.get(index - 1);
                text = StringUtils.isNotBlank(answer.label) ? answer.label : StringUtils.isNotBlank(answer.key) ? answer.key : answer.text;
            }
            if (!StringUtils.isNotBlank(text)) {
                text = null;
                index++;
            }
        }
        if (text == null) {
            return;
        }
        final int next = index + 1;
        speakText(text, new app.media.AudioCompletionListener() {
            @Override
            public void onCompletion(app.media.AudioEngine engine) {
                if (question == getCurrentQuizQuestion()) {
                    readQuestion(next);
                }
            }
        });
    }

    /**
     * Shows a page of the quiz: 0 the start page, n question n, past the last question the
     * results.
     */
    public final void showQuizPage(int page) {
        stopQuizTimer();
        stopPageAudio();
        quizPage = Math.max(0, page);
        reload();
        onContentReady();
    }

    /**
     * The question's own audio has played: the question is read from the given part on.
     */
    public final void openPage(int part) {
        readQuestion(part);
    }

    public final void goToNextPage() {
        showQuizPage(currentPage + 1);
    }

    /**
     * The page (re)loaded: the quiz page asked for becomes the one shown, and a quiz is under way
     * while a question page shows.
     */
    public final void onContentReady() {
        currentPage = quizPage;
        quizActive = BookDocument.isQuiz(getCurrentDocument()) && currentPage > 0;
        retryPending = false;
    }

    // Scroll state of the page: book, chapter and how far (percent) the page has been read.

    /**
     * Where the page has been scrolled to: book and chapter of the page and, in chapter, the
     * percentage read (100 when the page fits in the view). Null without a web view.
     */
    public final VerseRange getScrollState() {
        if (webView == null) {
            return null;
        }
        VerseRange state = new VerseRange();
        state.book = bookId;
        Section chapter = chapterInfo != null ? chapterInfo : getCurrentChapterInfo();
        state.chapterLabel = chapter != null ? Integer.toString(chapter.level) : null;
        int range = webView.getVerticalScrollRange() - webView.getMeasuredHeight();
        int y = webView.getScrollYPosition();
        state.chapter = range > 0 ? Math.max(0, Math.min(100, (int) ((long) y * 100 / range))) : 100;
        return state;
    }

    /**
     * The plan's progress block follows the page's scrolling while it shows.
     */
    public final boolean isScrollTracking() {
        return planProgressVisible && webView != null;
    }

    /**
     * Notes whether the page has been read further than the saved state says.
     */
    public final void updateProgress() {
        if (!planProgressVisible) {
            return;
        }
        VerseRange state = getScrollState();
        if (state != null && (savedScrollState == null || !state.sameAs(savedScrollState))) {
            stateChanged = true;
        }
    }

    public final void saveState() {
        VerseRange state = getScrollState();
        if (state != null) {
            savedScrollState = state;
            stateChanged = false;
        }
    }

    /**
     * A scroll has been reported to the reader: the next report waits for new scrolling.
     */
    public final void onScrollRecorded() {
        lastScrollTime = 0L;
        stateChanged = false;
    }

    /**
     * Links and page loads are not handled once the page has left its activity or lost its web
     * view.
     */
    public final boolean isLoadingDisabled() {
        return !isAdded() || getActivity() == null || webView == null;
    }

    /**
     * Whether this page is the one its pane shows now (always, outside a reader).
     */
    public final boolean isPageCurrent() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader == null) {
            return true;
        }
        ChapterFragment shown = panelIndex > 0 ? reader.getSecondaryPlayer() : reader.getPrimaryPlayer();
        return shown == null || shown == this;
    }

    /**
     * Applies the reader's text size to the page.
     */
    public final void applyPageStyles() {
        app.settings2.ReaderSettings settings = getConfig();
        if (settings == null) {
            return;
        }
        applyFontSize(settings.landscapeTextSize);
    }

    public final void prepareLayout() {
        applyPageStyles();
    }

    /**
     * Makes this page's chapter the session's current one and refreshes the reader's menu.
     */
    public final void updatePageState() {
        ReaderSession session = getBookContext();
        BookDocument document = getCurrentDocument();
        if (session != null && document != null && panelIndex == 0) {
            session.setCurrentChapter(document);
        }
        if (menuHost instanceof app.main.BaseReaderActivity2) {
            ((app.main.BaseReaderActivity2) menuHost).updateMenuState();
        }
    }

    // Videos of the page: VIDEO-n links index the page's notes; the video's container is
    // "VIDEO" + n, filled by the page's playVideoFile and playOnlineVideo.

    public app.media4.MediaItem2 currentMedia = null;

    public final String getVideoElementId(app.media4.MediaItem2 item) {
        ApiRequestBuilder data = getPageData();
        int index = data != null && data.notes != null ? data.ensureNotes().indexOf(item) : -1;
        return "VIDEO" + Math.max(0, index);
    }

    public static String escapeScriptString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Plays the video file the item names (its title) from the app's video folder in the page.
     */
    public final void showVideo(app.media4.MediaItem2 item) {
        currentMedia = item;
        runScript("playVideoFile('" + getVideoElementId(item) + "', 'video/" + escapeScriptString(item.title) + "')");
    }

    /**
     * Plays the video at the item's source URL in the page.
     */
    public final void showVideoLink(app.media4.MediaItem2 item) {
        playVideo(item);
    }

    public final void playVideo(app.media4.MediaItem2 item) {
        currentMedia = item;
        String id = getVideoElementId(item);
        String url = item.sourceUrl;
        if (app.media4.MediaItem2.detectProvider(url) == app.media4.MediaType2.MP4) {
            runScript("playVideoFile('" + id + "', '" + escapeScriptString(url) + "')");
        } else {
            app.settings2.ReaderSettings settings = getConfig();
            String online = app.media4.MediaItem2.toEmbedUrl(url, true, settings != null ? settings.getSettings() : null);
            runScript("playOnlineVideo('" + id + "', '" + escapeScriptString(online) + "')");
        }
    }

    /**
     * Brings the item's video into view.
     */
    public final void showMediaItem(app.media4.MediaItem2 item) {
        currentMedia = item;
        scrollToElement(getVideoElementId(item));
    }

    // Selection

    /**
     * The plain text of the selected verses.
     */
    public final String getSelectedText() {
        Section section = getSelectedSection();
        BookModel book = getCurrentBook();
        BookDocument document = getCurrentDocument();
        if (section == null || book == null || document == null) {
            return "";
        }
        HtmlRenderer textRenderer = renderer != null ? renderer : new HtmlRenderer(getBookContext());
        return textRenderer.buildVerseText(book, document, section, selectedLabels);
    }

    /**
     * The reference of the selected verses, or null when nothing is selected.
     */
    public final ScriptureReference getSelectedReference() {
        Section section = getSelectedSection();
        BookModel book = getCurrentBook();
        BookDocument document = getCurrentDocument();
        if (selectedLabels.isEmpty() || section == null || book == null || document == null) {
            return null;
        }
        return HtmlRenderer.buildVerseReference(book, document, section, selectedLabels);
    }

    /**
     * The selection has been acted on: it is cleared and the reader's panels hidden.
     */
    public final void endSelection() {
        clearSelection();
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.hidePanels();
        }
    }

    public final void finishSelection() {
        endSelection();
    }

    /**
     * Shares the selected verses as audio (1) or video (2).
     */
    public final void shareSelection(int mediaType) {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.startSharing(mediaType);
        }
    }

    public final void copySelection() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.copyText();
        }
    }

    public final void bookmarkSelection() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.toggleBookmark();
        }
    }

    public final void addNote() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.openNoteEditor();
        }
    }

    public final void compareSelection() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.notifyActivityOfSections();
        }
    }

    /**
     * Highlights the selected verses in the first highlight colour, through the reader's
     * highlight action.
     */
    public final void highlightSelection() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null && getContext() != null) {
            android.widget.TextView colour = new android.widget.TextView(getContext());
            colour.setTag(Integer.valueOf(1));
            new MenuClickListener(reader, -1).onClick(colour);
        }
    }

    /**
     * Plays the selected verses (the repeat mode set by the caller applies).
     */
    public final void playSelection(app.media2.PlayerSlot slot) {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.recordSelection();
            reader.playFromRequest(slot);
        }
    }

    /**
     * Searches the app's books for the selected text.
     */
    public final void searchSelection() {
        String text = getSelectedText();
        endSelection();
        if (actionListener instanceof app.main.BaseReaderActivity2 && StringUtils.isNotBlank(text)) {
            ((app.main.BaseReaderActivity2) actionListener).showSearch(text.trim());
        }
    }

    /**
     * Looks up the selected word: the search shows its uses and glossary entries.
     */
    public final void showDefinition() {
        searchSelection();
    }

    /**
     * Selects every selectable verse of the page (up to annotation-max-select).
     */
    public final void selectAll() {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript("(function(){var ids=[];var els=document.getElementsByTagName('div');"
                + "for(var i=0;i<els.length;i++){if(els[i].className.indexOf('seltxt')>=0&&els[i].id!=''&&ids.indexOf(els[i].id)<0){ids.push(els[i].id);}}"
                + "return ids.join(',');})();", new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String list = unquoteScriptResult(value);
                int max = getConfig().getSettings().getInt("annotation-max-select");
                for (String id : list.split(",")) {
                    if (StringUtils.isNotBlank(id) && (max <= 0 || selectedLabels.size() < max)) {
                        boolean present = false;
                        for (int i = 0; i < selectedLabels.size() && !present; i++) {
                            present = ((search.Label) selectedLabels.get(i)).key.equalsIgnoreCase(id);
                        }
                        if (!present) {
                            selectedLabels.add(id);
                            runScript("modifyClassOfElements('" + id + "', 'selected', true);");
                        }
                    }
                }
                updateSelectionPanel();
            }
        });
    }

    /**
     * Text shared from the page goes out with the reference of the chapter it comes from.
     */
    public final String appendShareMessage(String text) {
        ScriptureReference reference = getSelectedReference();
        if (reference == null) {
            reference = getCurrentReference();
        }
        String referenceText = reference != null ? ReaderSession.formatReference(getCurrentBook(), reference, true, true) : null;
        return StringUtils.isNotBlank(referenceText) ? text + "\n\n" + referenceText : text;
    }

    /**
     * Acts on the text selected in the page (the TEXT-SELECTED popup's items 5001-5004): 1 copies
     * it, 2 shares it, 3 puts it on an image, 4 searches for it.
     */
    public final void runSelectedTextAction(int option) {
        final int action;
        switch (option) {
            case 1:
                action = 1;
                break;
            case 2:
                action = 2;
                break;
            case 3:
                action = 4;
                break;
            case 4:
                action = 3;
                break;
            default:
                return;
        }
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript("window.getSelection().toString()", new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String text = unquoteScriptResult(value);
                if (StringUtils.isNotBlank(text) && handler != null) {
                    handler.post(new WebViewTask(ChapterFragment.this, text, action));
                }
            }
        });
    }

    /**
     * The string a page script returned, without the JSON quotes and escapes evaluateJavascript
     * adds.
     */
    public static String unquoteScriptResult(String value) {
        if (value == null || value.equals("null")) {
            return "";
        }
        try {
            return new org.json.JSONArray("[" + value + "]").getString(0);
        } catch (org.json.JSONException e) {
            return value;
        }
    }

    // Kept across a reload of the page (AudioPlayerFragment.reloadPages).
    public PagePosition savedPosition = null;
    /**
     * Renders the page; kept for building the text of a selection.
     */
    public HtmlRenderer renderer = null;
    /**
     * The reader's text size the page was last rendered with.
     */
    public int renderedTextSize;
    /**
     * The reference filters of the page (the assistant's filters applied to it).
     */
    public final ContentsRegistry filters = new ContentsRegistry(11);

    /**
     * Where the page is scrolled to, or null while it has no loaded page.
     */
    public final PagePosition getScrollPosition() {
        if (webView == null || !webView.loaded) {
            return null;
        }
        return new PagePosition(webView.getScrollYPosition(), webView.getVerticalScrollRange());
    }

    /**
     * Forgets the page shown, so that loadPage renders it again.
     */
    public final void resetView() {
        pageShown = false;
        if (webView != null) {
            webView.reset();
        }
    }

    /**
     * Renders the page and goes back to the saved position (the web view waits for the page to
     * load before it scrolls).
     */
    public final void loadPage() {
        displayPage();
        PagePosition position = savedPosition;
        if (position != null && webView != null) {
            savedPosition = null;
            webView.goToPosition(position.scrollY, false);
        }
    }

    public final boolean isWebViewReady() {
        return webView != null && webView.loaded;
    }

    /**
     * Verses can be selected while the page is loaded and no audio plays.
     */
    public final boolean isSelectable() {
        return isWebViewReady() && getAudioMode() != app.media.AudioState.PLAYING;
    }

    /**
     * The pager made this page the current one.
     */
    public final void updateCurrentPage() {
        onPrimaryItem();
    }

    /**
     * The page became the pane's current page: the reader's audio buttons show its state.
     */
    public final void updateAudioBar() {
        AudioPlayerFragment reader = getAudioPlayer();
        if (reader != null) {
            reader.updateAudioButtons(getAudioMode());
        }
    }

    /**
     * Lays the image at the top of the page out again (after a turn of the device or a change of
     * full screen).
     */
    public final void updateTopImageLayout() {
        if (imageView != null) {
            imageView.requestLayout();
        }
    }

    public final void onFullScreenToggled() {
        updateTopImageLayout();
    }

    /**
     * The pager jumped to this page: its styles and top image are brought up to date.
     */
    public final void refreshLayout() {
        applyPageStyles();
        updateTopImageLayout();
    }

    /**
     * Sets the line height of the page's text, a percentage as the renderer writes it.
     */
    public final void applyLineHeight(int lineHeight) {
        if (lineHeight > 0) {
            runScript("document.body.style.lineHeight='" + lineHeight + "%';");
        }
    }

    /**
     * A reply for the page arrived: the page is rendered afresh by the next displayPage.
     */
    public final void updateViews() {
        pageShown = false;
    }

    /**
     * Goes on reading the quiz question from the given part (after an audio clip of the part
     * before).
     */
    public final void setPosition(int part) {
        readQuestion(part);
    }

    /**
     * Makes question index (1 = the first) the one shown; with reset its answer is taken back.
     */
    public final void setActiveQuestion(int index, boolean reset) {
        quizPage = Math.max(0, index);
        currentPage = quizPage;
        quizActive = quizPage > 0 && BookDocument.isQuiz(getCurrentDocument());
        QuizQuestion question = getCurrentQuizQuestion();
        if (reset && question != null) {
            question.locked = false;
            question.visited = false;
        }
    }

    /**
     * Shows the question's given answer as chosen (its colours and explanation).
     */
    public final void showQuestion(QuizQuestion question, app.quiz.Answer answer) {
        if (question == null || answer == null) {
            return;
        }
        int index = question.items.indexOf(answer);
        if (index >= 0) {
            markAnswer(index, answer.correct);
            showCorrectAnswer(question, answer, true);
        }
    }

    /**
     * Plays the video again (the activity restarts the media each page had loaded).
     */
    public final void playMedia(app.media4.MediaItem2 item) {
        playVideo(item);
    }

    /**
     * A new annotation of the page: its B- and N- links index the page's annotations.
     */
    public final void addAnnotation(app.annotation.Annotation annotation) {
        ApiRequestBuilder data = getPageData();
        if (data != null && annotation != null) {
            data.ensureVerses().add(annotation);
        }
    }

    /**
     * Takes the highlights off the selected verses of the section, in the page and in the
     * annotations store.
     */
    public final void removeHighlights(Section section) {
        if (section == null) {
            return;
        }
        app.annotations.AnnotationList removed = new app.annotations.AnnotationList();
        java.util.AbstractCollection annotations = section.getAnnotations();
        for (int i = 0; i < selectedLabels.size(); i++) {
            String key = ((search.Label) selectedLabels.get(i)).key;
            java.util.Iterator it = annotations.iterator();
            while (it.hasNext()) {
                app.annotation.Annotation annotation = (app.annotation.Annotation) it.next();
                if (annotation.type == app.annotation.AnnotationType.HIGHLIGHT && key.equalsIgnoreCase(annotation.section)) {
                    annotation.deleted = true;
                    annotation.date = app.util3.Clock.now();
                    removed.add(annotation);
                    it.remove();
                }
            }
            runScript("removeHighlightingFromElements('" + key + "');");
        }
        if (!removed.isEmpty()) {
            section.subtitle = null;
            new app.main.LocalDataStore(getAppApplication(), getBookContext()).deleteAnnotations(removed);
        }
    }

    /**
     * Takes the page's web view out of its layout and destroys it.
     */
    public final void detachContent() {
        if (webView != null) {
            android.view.ViewParent parent = webView.getParent();
            if (parent instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        pageShown = false;
    }
}
