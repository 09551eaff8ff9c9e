/*
 * Hosts an assistant chat page in a web view and drives one chat history, keyed "assistant-chat",
 * in the app's AI manager. Page navigations act as commands: a last path segment starting with
 * ASSISTANT-ASK- carries a URL-encoded question that is shown on the page and sent to the first
 * enabled provider, and ASSISTANT-STOP halts running requests. Script calls to the page are posted
 * to a main-thread handler, so replies and errors that arrive on other threads can still update
 * it. Each time the web view is created or becomes ready, the history is cleared and a blank chat
 * page is loaded, while scroll checks hide or show the bottom bar.
 */
package app.reader;

import app.ui.WebPageFragment;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;

import app.assistant.AssistantManager;
import app.assistant.ChatPageBuilder;
import app.feed.TaggedCallback;
import app.feed.TextFormat;
import app.main.DataManager;
import app.menu.MenuItemType;
import app.ui.NavigationListener;
import app.ui.BaseNavigationFragment;
import app.util3.StringUtils;

public class AiChatFragment extends WebPageFragment {

    /**
     * Scroll position at the previous scroll check, in pixels; resetChat sets it back to 0.
     */
    public int lastScrollY = 0;
    /**
     * Net scroll in one direction since the bar last changed state; positive means scrolling down
     * and negative means scrolling up.
     */
    public int scrollDelta = 0;

    /**
     * Bound to the main looper, so every ScriptTask posted here touches the web view on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AiChatFragment() {
    }

    /**
     * Runs the script in the chat page on the main thread; replies and errors arrive on others.
     */
    public final void runScript(String script) {
        handler.post(new ScriptTask(0, this, script, false));
    }

    @Override
    public final void onPageLoaded(String url) {
        String urlFile = StringUtils.lastPathSegment(url);
        // For example, a last segment of ASSISTANT-ASK-Who%20is%20Paul yields the question "Who is
        // Paul" after decoding.
        if (urlFile.startsWith("ASSISTANT-ASK-")) {
            String question = urlFile.substring("ASSISTANT-ASK-".length());
            try {
                // If decoding fails, the empty catch keeps the still-encoded text as the question.
                question = URLDecoder.decode(question, "UTF-8");
            } catch (UnsupportedEncodingException e) {}

            if (StringUtils.isNotBlank(question)) {
                AppApplication app = getAppApplication();
                AIManager aiManager = app != null ? app.getAiManager() : null;
                if (aiManager != null) {
                    // Any request still running is stopped before the new question is sent.
                    aiManager.stopThreads();
                }

                AssistantManager assistantManager = getBookContext().getAssistant();
                String language = getBookContext().readerSettings.getCurrentFont().language.getCode();
                // Without an assistant manager, the raw question is sent as the prompt with no
                // wrapping.
                String prompt = assistantManager != null ? assistantManager.buildPrompt(question, language) : question;

                AppApplication app2 = getAppApplication();
                AIManager aiManager2 = app2 != null ? app2.getAiManager() : null;
                if (aiManager2 != null) {
                    AIProvider provider = null;
                    if (assistantManager != null) {
                        provider = assistantManager.providers.getFirstEnabledProvider();
                    }
                    // The system text stays empty when there is no manager or provider, or when
                    // the provider has its own assistant id. Otherwise it is the fixed instruction
                    // below when the manager is ready, or the manager's language string when it is
                    // not.
                    String systemQuestion = "";
                    if (assistantManager != null && provider != null && !provider.hasAssistantId()) {
                        if (assistantManager.ready) {
                            systemQuestion = "You are a helpful assistant who provides answers in accordance with the Christian faith. This includes belief in the reliability and relevance of the Bible, the trinity, the importance of following Jesus as Saviour and Lord, and of sharing our faith with others. Your answers should reflect the belief that Jesus demonstrated God's love for sinners by suffering the penalty of death in their place, rose bodily from the dead, ascended to heaven and will come back again.";
                        } else {
                            systemQuestion = assistantManager.language;
                        }
                    }
                    // The question joins the history before the provider check. The error path
                    // below therefore has to reset the pending response for the same key.
                    Messages messages = aiManager2.addUserMessageToHistory("assistant-chat", prompt, systemQuestion);
                    TaggedCallback callback = new TaggedCallback(8, this, aiManager2, false);

                    CustomisedWebView webView = this.webView;
                    if (webView != null) {
                        // Escaping keeps the question from breaking out of the double-quoted
                        // JavaScript string literal.
                        String escaped = BaseNavigationFragment.escapeForJavaScript(question);
                        webView.runScript("addChatQuestion(\"" + escaped + "\");");
                    }

                    // The question is already shown on the page at this point. This path then
                    // clears the pending response, shows an error and hides the typing cursor
                    // instead of sending anything.
                    if (assistantManager == null || provider == null) {
                        aiManager2.resetPendingAssistantResponse("assistant-chat");
                        this.showError3("Error: No assistant provider is currently available.");
                        runScript("hideCursor();");
                        return;
                    }

                    aiManager2.sendMessages(messages, callback, 0.7f);
                    return;
                }
            }
        } else if (urlFile.startsWith("ASSISTANT-STOP")) {
            AppApplication app = getAppApplication();
            AIManager aiManager = app != null ? app.getAiManager() : null;
            if (aiManager != null) {
                aiManager.stopThreads();
            }
            return;
        }
    }

    /**
     * Compares the web view's current scroll position with the previous one and hides the bar
     * after enough downward scrolling or shows it after enough upward scrolling. The position is
     * always 0 or more, and at 0 the bar is always shown.
     */
    @Override
    public final void onWebViewDestroy() {
        // Track the scroll direction to hide or show the bar
        if (this.hasBar() && (this.webView != null)) {
            int prevScrollY = lastScrollY;
            lastScrollY = this.webView.getScrollYPosition();
            if (lastScrollY <= 0) {
                scrollDelta = 0;
                showBarIfAttached();
            } else {
                int deltaY = lastScrollY - prevScrollY;
                int marginPixels = dpToPx(4);
                // Moves of 4dp or less are dropped, yet lastScrollY has already been updated, so a
                // run of small moves never adds up.
                if (Math.abs(deltaY) > marginPixels) {
                    // A change of direction restarts the running total from this move instead of
                    // adding to it.
                    if ((scrollDelta > 0) && (deltaY < 0)
                      || (scrollDelta < 0) && (deltaY > 0)) {
                        scrollDelta = deltaY;
                    }
                    else
                        scrollDelta += deltaY;
                    int marginPixels2 = dpToPx(12);
                    int marginPixels3 = dpToPx(32);
                    // Hiding needs 12dp of net downward scroll, while showing needs 32dp upward.
                    // With 1px per dp, moves of +10 then +10 reach 20, which hides the bar; moves
                    // of -10 three times only reach -30, so the bar stays hidden until a fourth
                    // move.
                    if (scrollDelta >= marginPixels2) {
                        if (barVisible) {
                            hideBar();
                            scrollDelta = 0;
                        }
                    }
                    else
                    if (scrollDelta <= -marginPixels3) {
                        if (!barVisible) {
                            showBarIfAttached();
                            scrollDelta = 0;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onWebViewCreated() {
        // The chat is reset on both create and ready, so each new or reloaded web view starts with
        // an empty history.
        resetChat();
        applyBarColors();
    }

    @Override
    public final void onWebViewReady() {
        this.populateBottomBar(MenuItemType.CHAT, null);
        resetChat();
    }

    /**
     * Clears the tracked scroll state and the "assistant-chat" history, then loads a freshly built
     * empty chat page in the current font's language. It needs this.webView to be set.
     */
    public final void resetChat() {
        lastScrollY = 0;
        scrollDelta = 0;
        AppApplication app = getAppApplication();
        AIManager aiManager = app != null ? app.getAiManager() : null;
        if (aiManager != null) {
            aiManager.clearChatHistory("assistant-chat");
        }
        DataManager mediaHelper = getPageCache();
        ChatPageBuilder chatBuilder = mediaHelper.createSearchIndex();
        chatBuilder.language = getBookContext().readerSettings.getCurrentFont().language.getCode();
        String output = chatBuilder.buildChatPage(null, "", true);
        CustomisedWebView webView = this.webView;
        webView.clear();
        webView.loadHtml(output);
    }

    /**
     * Posts the message to the main thread for display in the page, like runScript does for
     * scripts.
     */
    public final void showError3(String message) {
        handler.post(new ScriptTask(4, this, message, false));
    }

    @Override
    public final int getInsetBottom(View v, WindowInsetsCompat insets) {
        // The bar only counts as visible when there is no landscape container. A visible bar takes
        // the bottom space itself, so the system-bar inset is only applied when the bar is hidden.
        boolean actualBarVisible = (!this.hasLandscapeContainer()) && (this.barVisible);
        Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (actualBarVisible) {
            return 0;
        }
        return navigationInsets.bottom;
    }

    @Override
    public final int getExtraBottomPadding() {
        // Fixed extra bottom padding for the chat page.
        return 10;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement NavigationListener. Any other activity makes attach
        // throw a ClassCastException with a clearer message.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                // Attach fails with a ClassCastException unless the activity is a NavigationListener.
                this.navigationListener = (NavigationListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnBottomNavigationMenuListener"));
            }
        }
    }
}
