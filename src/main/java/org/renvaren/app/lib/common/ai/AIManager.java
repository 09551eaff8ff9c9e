package org.renvaren.app.lib.common.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network2.ResponseCallback;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the AI managers. It keeps the provider, the chat histories by key (the reply being
 * streamed is kept apart until it is finalized) and the chat requests that are running. A chat
 * reply streams as server-sent events; each piece of text goes to the listener's
 * onResponseSuccess, and "[DONE]" ends the reply.
 */
public abstract class AIManager {
    public static final String DONE = "[DONE]";

    private final AIProvider mProvider;
    private final Map<String, Messages> mHistories = new HashMap<>();
    private final Map<String, StringBuilder> mPending = new HashMap<>();
    /** The reply being shown: streamed so far, or just finalized; empty after an error. */
    private final StringBuilder mShownReply = new StringBuilder();
    private String mUser;
    private final Set<Call<?>> mActiveCalls = ConcurrentHashMap.newKeySet();
    private volatile int mGeneration;

    public AIManager(AIProvider provider) {
        mProvider = provider;
    }

    public AIProvider getProvider() {
        return mProvider;
    }

    public Map<String, String> getAuthHeaders() {
        return mProvider.getAuthHeaders();
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    /** "user-" and 12 random hex digits. */
    public String generateRandomUserName() {
        return "user-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** One client for all providers, so its connections and threads are shared. */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();

    /** A Retrofit for baseUrl with gson; streamed bodies are read as they arrive. */
    public static Retrofit createRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HTTP_CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // ----- the chat request (the chat managers fill these in) -----

    public AIChatRequest createChatRequest(Messages messages, float temperature, boolean showSummary) {
        return null;
    }

    public Call<ResponseBody> getChatCompletionStream(AIChatRequest chatRequest) {
        return null;
    }

    /** Runs before each request; a token fetch goes here. Returns an error text, or null. */
    protected String prepareRequest() throws IOException {
        return null;
    }

    /** The text in one event's data, DONE when the event ends the reply, null when it has none. */
    protected String getStreamText(String data) {
        return null;
    }

    // ----- sending -----

    /**
     * Sends the conversation on a background thread and streams the reply to listener. Requests
     * still running when stopThreads is called report nothing more.
     */
    public void sendMessages(final Messages messages, final ResponseCallback listener, final float temperature) {
        final int generation = mGeneration;
        Thread thread = new Thread(() -> streamChat(messages, listener, temperature, generation), "ai-chat");
        thread.start();
    }

    private void streamChat(Messages messages, ResponseCallback listener, float temperature, int generation) {
        Call<ResponseBody> call = null;
        try {
            String error = prepareRequest();
            if (error != null) {
                listener.onResponseError(error);
                return;
            }
            AIChatRequest request = createChatRequest(messages, temperature, true);
            call = request != null ? getChatCompletionStream(request) : null;
            if (call == null) {
                listener.onResponseError("Chat is not available from this provider.");
                return;
            }
            mActiveCalls.add(call);
            if (generation != mGeneration) {
                return;
            }
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccessful() || response.body() == null) {
                if (generation == mGeneration) {
                    listener.onResponseError(getResponseErrorMessage("Chat Error", response));
                }
                return;
            }
            boolean done = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                String line;
                while (!done && (line = reader.readLine()) != null) {
                    if (generation != mGeneration) {
                        return;
                    }
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    String data = line.substring(5).trim();
                    String text = DONE.equals(data) ? DONE : getStreamText(data);
                    if (DONE.equals(text)) {
                        done = true;
                    } else if (text != null && !text.isEmpty()) {
                        listener.onResponseSuccess(text);
                    }
                }
            }
            // A stream that closes without its end marker still ends the reply.
            if (generation == mGeneration) {
                listener.onResponseSuccess(DONE);
            }
        } catch (IOException | RuntimeException e) {
            if (generation == mGeneration) {
                listener.onFailure(getFailureMessage(e));
            }
        } finally {
            if (call != null) {
                mActiveCalls.remove(call);
            }
        }
    }

    /** Cancels the requests that are running; their listeners hear nothing more. */
    public void stopThreads() {
        mGeneration++;
        for (Call<?> call : mActiveCalls) {
            call.cancel();
        }
        mActiveCalls.clear();
    }

    public static String getResponseErrorMessage(String prefix, Response<?> response) {
        String detail = "";
        try {
            if (response.errorBody() != null) {
                detail = response.errorBody().string();
            }
        } catch (IOException e) {
            detail = e.getMessage();
        }
        String message = prefix + ": " + response.code();
        return detail == null || detail.isEmpty() ? message : message + " " + detail;
    }

    public static String getFailureMessage(Throwable t) {
        if (t instanceof UnknownHostException) {
            return "Unable to connect to server.";
        }
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    // ----- chat histories -----

    public synchronized void setChatHistory(String key, Messages messages) {
        mHistories.put(key, new Messages(messages));
        mPending.remove(key);
        mShownReply.setLength(0);
    }

    public synchronized void clearChatHistory(String key) {
        mHistories.remove(key);
        mPending.remove(key);
        mShownReply.setLength(0);
    }

    /**
     * Adds the question to the history (a new history starts with the system prompt when one is
     * given) and returns the whole conversation to send.
     */
    public synchronized Messages addUserMessageToHistory(String key, String prompt, String systemPrompt) {
        Messages history = mHistories.get(key);
        if (history == null) {
            history = new Messages();
            mHistories.put(key, history);
        }
        if (history.isEmpty() && systemPrompt != null && !systemPrompt.trim().isEmpty()) {
            history.add("system", systemPrompt);
        }
        history.add("user", prompt);
        mPending.remove(key);
        mShownReply.setLength(0);
        return new Messages(history);
    }

    public synchronized void appendAssistantResponse(String key, String text) {
        StringBuilder pending = mPending.get(key);
        if (pending == null) {
            pending = new StringBuilder();
            mPending.put(key, pending);
        }
        pending.append(text);
        mShownReply.append(text);
    }

    /** Drops the reply streamed so far. */
    public synchronized void resetPendingAssistantResponse(String key) {
        mPending.remove(key);
        mShownReply.setLength(0);
    }

    /**
     * Puts the streamed reply into the history as the assistant's message, then keeps at most
     * maxMessages messages (a system message at the start is kept).
     */
    public synchronized void finalizeAssistantResponse(String key, int maxMessages) {
        StringBuilder pending = mPending.remove(key);
        Messages history = mHistories.get(key);
        if (history == null) {
            history = new Messages();
            mHistories.put(key, history);
        }
        if (pending != null && pending.length() > 0) {
            history.add("assistant", pending.toString());
        }
        int first = !history.isEmpty() && "system".equals(history.get(0).role) ? 1 : 0;
        while (history.size() > maxMessages && history.size() > first) {
            history.remove(first);
        }
    }

    /**
     * The script that shows a reply in the chat page: the reply streamed so far as HTML (or the
     * given text when there is none, as for an error), and at "[DONE]" the cursor is hidden.
     * Scripts run after the listener has moved on, so the reply stays shown once finalized.
     */
    public synchronized String getJavaScriptToRunInViewer(String response) {
        if (DONE.equals(response)) {
            return "hideCursor();";
        }
        String markdown = mShownReply.length() > 0 ? mShownReply.toString() : response;
        if (markdown == null || markdown.isEmpty()) {
            return "";
        }
        return "setResponseHtml(\"" + escapeJavaScript(formatMarkdownAsHtml(markdown)) + "\");";
    }

    private static String escapeJavaScript(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ----- Markdown -----

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^\\s*\\d+[.)]\\s+(.*)$");

    /**
     * Markdown to HTML: headings (#), bullet and numbered lists, paragraphs split by blank lines,
     * **bold**, *italic* or _italic_, `code` and [text](url) links. HTML in the text is escaped.
     */
    public static String formatMarkdownAsHtml(String markdown) {
        if (markdown == null || markdown.trim().isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        String list = null;
        for (String raw : markdown.replace("\r\n", "\n").split("\n", -1)) {
            String line = raw.trim();
            Matcher heading = HEADING.matcher(line);
            Matcher bullet = BULLET.matcher(raw);
            Matcher numbered = NUMBERED.matcher(raw);
            String item = null;
            String itemList = null;
            if (bullet.matches()) {
                item = bullet.group(1);
                itemList = "ul";
            } else if (numbered.matches()) {
                item = numbered.group(1);
                itemList = "ol";
            }
            if (line.isEmpty() || heading.matches() || item != null) {
                flushParagraph(html, paragraph);
            }
            if (list != null && !list.equals(itemList) && !line.isEmpty()) {
                html.append("</").append(list).append(">");
                list = null;
            }
            if (line.isEmpty()) {
                continue;
            }
            if (heading.matches()) {
                int level = heading.group(1).length();
                html.append("<h").append(level).append(">").append(inline(heading.group(2))).append("</h").append(level).append(">");
            } else if (item != null) {
                if (list == null) {
                    list = itemList;
                    html.append("<").append(list).append(">");
                }
                html.append("<li>").append(inline(item.trim())).append("</li>");
            } else {
                if (paragraph.length() > 0) {
                    paragraph.append(' ');
                }
                paragraph.append(line);
            }
        }
        flushParagraph(html, paragraph);
        if (list != null) {
            html.append("</").append(list).append(">");
        }
        return html.toString();
    }

    private static void flushParagraph(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            html.append("<p>").append(inline(paragraph.toString())).append("</p>");
            paragraph.setLength(0);
        }
    }

    private static String inline(String text) {
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
        s = s.replaceAll("`([^`]+)`", "<code>$1</code>");
        s = s.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>");
        s = s.replaceAll("__(.+?)__", "<strong>$1</strong>");
        s = s.replaceAll("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])", "<em>$1</em>");
        s = s.replaceAll("(?<![_\\w])_(?!\\s)(.+?)(?<!\\s)_(?![_\\w])", "<em>$1</em>");
        s = s.replaceAll("\\[([^\\]]+)\\]\\(((?i:https?://|mailto:|tel:)[^)\\s]+)\\)", "<a href=\"$2\">$1</a>");
        return s;
    }
}
