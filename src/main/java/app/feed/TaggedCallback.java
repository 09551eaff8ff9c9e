/*
 * Bundles many unrelated callback roles into one class, chosen by the int kind given at
 * construction, with the untyped host and payload fields cast to whatever that role needs.
 * Audio-player roles route file lookup, download, streaming and completion events to the audio
 * fragment. Assistant-chat roles feed streamed replies from the AIManager into a chat or chapter
 * page. Retrofit roles store fetched book lists, Bible lists, a single Bible or an image URL
 * scraped from a web page on a request builder or loader, then notify a listener. Other kinds turn
 * the object into a data structure: kind 26 a synchronized list of BookEntry values, kind 27 a
 * grouped least-recently-used map, kind 28 a per-key lock registry, kind 19 a lazily read
 * key-value cache file, while the rest adapt it to Glide's fetch and encode interfaces and to an
 * Android Messenger.
 */
package app.feed;

import app.ui.MessageDialogListener;

import app.main.ActivityEventHandler;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.main.PlatformCallback;

import app.reader.AiChatFragment;
import app.reader.AudioFileHandler;
import app.reader.AudioPlayerFragment;
import app.reader.BaseReaderFragment;
import app.reader.BookPosition;
import app.reader.ChapterFragment;
import app.reader.MediaExportHandler;
import app.reader.PlaybackListener;

import app.books.export.BibleListCallback;
import app.books.export.BooksExportCallback;

import app.captions.DialogButton;
import app.captions.DownloadPolicy;
import app.captions.ReadingState;
import app.captions.ResourceType;

import app.media.AudioEngine;
import app.media.AudioState;
import app.media.AudioCompletionListener;
import app.media.AudioPreparedListener;

import app.media2.AudioDownloadManager;
import app.media2.MediaItem2;
import app.media2.PlayerPool;
import app.media2.PlayerSlot;
import app.media2.ResultDispatcher;

import app.media4.MediaItemAdapter;

import app.network.AppStorage;
import app.network.AppUtils;

import app.network2.ApiRequestBuilder;
import app.network2.BibleCatalog;

import app.bible.model.BibleMetadata;
import app.bible.model.BiblePage;
import app.bible.model.BookList;

import com.bumptech.glide.util.Preconditions;

import app.util3.BookEntry;
import app.util3.StringUtils;
import app.util3.Translator;

import app.reader2.PlaybackState;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;

import app.ui5.CompletionListener;
import app.ui5.DoneCallback;
import app.ui5.ItemActionListener;

import app.feed2.Channel;

import app.quiz.QuizQuestion;

import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import app.pool.TypedDispatcher;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import recycle.LruKey;
import recycle.LruNode;

import cache.LockEntry;
import cache.LockPool;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader.LoadData;

import app.download.DownloadTask;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import writer.ImageCacheWriter;
import writer.ImageKey;
import writer.LoadJob;
import com.bumptech.glide.load.engine.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIManager;
import app.network2.ResponseCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.bririvan.zh.tov.bible.AppApplication;

/**
 * Each instance keeps one role for its lifetime, and every method casts host and payload without
 * checking, so calling a method meant for another kind ends in a ClassCastException.
 */
public class TaggedCallback implements Callback, Runnable, DoneCallback, ResponseCallback, ItemActionListener, AudioPreparedListener, AudioCompletionListener, MessageDialogListener, CompletionListener, DataFetcher.DataCallback, ResourceEncoder {
    /**
     * Methods that switch on kind send every unlisted value to their default branch, so a new kind
     * silently takes that path.
     */
    public final int kind;
    /**
     * For kinds 19, 23, 26, 27 and 28 the constructor fills this slot itself; for other roles the
     * caller supplies it.
     */
    public Object payload;
    public Object host;

    // Values look like "tag|value"; an empty tag matches any requested tag
    public static String parseTaggedValue(String value, String tag) {
        // Worked cases: "bible|John" with tag "bible" gives "John", "audio|John" with tag "bible"
        // gives null, "John" with no bar gives "John", and a null value gives null.
        if (value != null) {
            // Only the first bar splits, so "a|b|c" yields key "a" and value "b|c".
            int idx = value.indexOf("|");
            if (idx >= 0) {
                String key = value.substring(0, idx);
                String result = value.substring(idx + 1);
                if (StringUtils.isBlank(key) || key.equals(tag)) {
                    return result;
                }
            } else {
                return value;
            }
        }
        return null;
    }

    public static String buildKey(BookModel bookModel, BookDocument page, int count) {
        // Joins book id, page label and the count padded by zeroPad to width 2, separated by dots;
        // the result has no bar, so parseTaggedValue returns it whole.
        return bookModel.getBookId() + "." + page.pageLabel + "." + StringUtils.zeroPad(count, 2);
    }

    public static String buildTaggedKey(BookModel bookModel, BookDocument page, ScriptureReference ref) {
        if (ref != null) {
            String refStr = ref.format();
            // Without a non-blank prefix the book id is put in front with a bar, giving the same
            // tag|value form parseTaggedValue splits; a reference that has a prefix is returned as
            // formatted.
            if (!StringUtils.isNotBlank(ref.prefix)) {
                refStr = bookModel.getBookId() + "|" + refStr;
            }
            return refStr;
        }
        // With no reference the key falls back to the page-level form with count 0.
        return buildKey(bookModel, page, 0);
    }

    @Override
    public void onItemMoved(MediaItem2 item) {
        // Host is the audio fragment; the item is passed straight to its download request after
        // logging.
        AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
        Log.d("AB-Audio", "Find file #" + item.id + ": onFileNeedsToBeDownloaded");
        fragment.requestAudioDownload(item);
    }

    @Override
    public void onCheckboxChanged(boolean checked) {
        // Only kind 13 reacts. Checked stores the AUTOMATIC policy value and unchecked stores
        // ALWAYS_PROMPT.
        if (this.kind == 13) {
            String mode = checked ? DownloadPolicy.AUTOMATIC.value : DownloadPolicy.ALWAYS_PROMPT.value;
            DataManager dataManager = ((AudioPlayerFragment) this.host).getPageCache();

            SharedPreferences.Editor editor = ((AppStorage) dataManager.appContext.getSharedPrefs()).preferences.edit();
            editor.putString("audio-auto-download", mode);
            // The same mode goes to the in-memory reader settings and to the shared-preferences
            // editor; apply() writes the preferences asynchronously, so the reader setting is
            // already updated when it returns.
            dataManager.getLibrary().readerSettings.getSettings().putValue("audio-download-mode", mode);
            editor.apply();
        }
    }

    @Override
    public void onButtonClicked(DialogButton button) {
        if (this.kind == 13) {
            AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
            // For kind 13, any button but YES leaves playback paused. Other kinds act only on YES,
            // wrapping the media item in an adapter before enqueueing.
            if (button == DialogButton.YES) {
                fragment.queueAudioPlayback((MediaItem2) this.payload);
            } else {
                fragment.updateAudioButtons(AudioState.PAUSED);
            }
        } else if (button == DialogButton.YES) {
            AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
            app.media4.MediaItem2 entry = (app.media4.MediaItem2) this.payload;
            MediaItemAdapter adapter = new MediaItemAdapter();
            adapter.item = entry;
            fragment.enqueueAudio(adapter, true);
        }
    }

    public synchronized void assignWeights(int totalWeight) {
        // Integer division, so totalWeight 3 gives eachWeight 33 and entries get currentWeight 0,
        // 33, 66; totalWeight 0 throws ArithmeticException before any entry changes.
        int eachWeight = 100 / totalWeight;
        int currentWeight = 0;
        // Iterating a Collections.synchronizedList requires holding the list's own lock, which is
        // also what isEmpty2, size2 and getItem take.
        synchronized ((List) this.payload) {
            for (Object item : ((List) this.payload)) {
                BookEntry entry = (BookEntry) item;
                // Every entry receives the same weight value, totalWeight, while currentWeight
                // grows by eachWeight per entry.
                entry.weight = totalWeight;
                entry.currentWeight = currentWeight;
                currentWeight += eachWeight;
            }
        }
    }

    /**
     * Has an empty body, so this callback ignores item actions.
     */
    public void onItemAction(String value) {
    }

    @Override
    public void onPrepared(AudioEngine player) {
        // Host is a PlaybackListener whose own host is the reader fragment that owns the audio
        // settings.
        PlaybackListener playbackListener = (PlaybackListener) this.host;
        MediaItem2 item = (MediaItem2) this.payload;
        BaseReaderFragment readerFragment = playbackListener.host;
        // The flag is set before the volume and the completion notice, so any listener run by
        // onComplete already sees the file as prepared.
        readerFragment.getConfig().featureFlags.putBoolean("background-audio-file-prepared", true);
        PlayerPool playerPool = readerFragment.getAppSettings();
        if (playerPool != null) {
            // The item's priority is copied into the pool's volume only when the fragment has a
            // player pool.
            playerPool.volume = item.settings.priority;
        }
        CompletionListener completionListener = item.source;
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    private final void ignoreFlag(boolean value) {
    }

    public void prepareRequest(DownloadTask item) {
        // Reached when a download or location lookup fails; kind 9 covers the server-location
        // lookup started in onItemLongClicked.
        switch (this.kind) {
            case 9: {
                // Host is the callback built in onItemLongClicked, and its own host is the
                // fragment.
                TaggedCallback taggedCallback = (TaggedCallback) this.host;
                AudioPlayerFragment fragment = (AudioPlayerFragment) taggedCallback.host;
                // The loading dialog is dismissed before the translated error is shown, and the
                // buttons are reset to paused so the user can try again.
                fragment.dismissLoadingDialog();
                fragment.showError(Translator.INSTANCE.translate("Audio_Fail_DBT_Location"));
                fragment.updateAudioButtons(AudioState.PAUSED);
                return;
            }
            default: {
                // Status and error code are written on the task before the result is posted, so
                // the listener reads them from the item it receives.
                item.status = 4;
                AudioDownloadManager audioDownloadManager = (AudioDownloadManager) this.host;
                audioDownloadManager.clearAll();
                item.errorCode = 2200;
                app.media2.ItemActionListener listener = audioDownloadManager.listener;
                if (listener != null) {
                    // The result is posted to the main thread only when a listener is set;
                    // otherwise the failure stays recorded on the item alone.
                    audioDownloadManager.runOnMainThread(new ResultDispatcher(listener, item, 0));
                }
                return;
            }
        }
    }

    @Override
    public void onComplete() {
        switch (this.kind) {
            // Kind 15 plays the payload item through the export handler host directly.
            case 15:
                ((MediaExportHandler) this.host).onItemPlayed((MediaItem2) this.payload);
                return;
            default:
                // Other kinds have an AudioFileHandler host: its owner shows the progress dialog
                // at the handler's position before the item is played.
                AudioFileHandler audioFileHandler = (AudioFileHandler) this.host;
                ((MediaExportHandler) audioFileHandler.owner).showProgressDialog(audioFileHandler.position);
                audioFileHandler.onItemPlayed((MediaItem2) this.payload);
                return;
        }
    }

    @Override
    public void onItemLongClicked(MediaItem2 item) {
        // Host is the audio fragment and payload is the PlayerSlot for the current playback.
        AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
        Log.d("AB-Audio", "Find file #" + item.id + ": onFileNeedsToBeStreamed");
        // An FCBH item with no source URL must first get its location from the server; any other
        // item is played at once through onItemPlayed.
        if (item.group.type == ResourceType.FCBH && !StringUtils.isNotBlank(item.settings.sourceUrl)) {
            // The new kind-9 callback holds this object as host and the item as payload, so its
            // failure path in prepareRequest can reach the fragment through this.host.
            TaggedCallback callback = new TaggedCallback(9, this, item, false);
            BookModel bookModel = fragment.getQueue();
            BookPosition exportHandler = fragment.buildPlayerState();
            PlaybackState audio;
            // The task carries the book queue, the current document and both the flags and the
            // playback state of the slot's item.
            DownloadTask task = new DownloadTask(bookModel, exportHandler.document, (audio = ((PlayerSlot) this.payload).item).flags, audio);
            task.audioItem = item;
            fragment.getCacheStore().fetchServerUrl(task, callback);
            return;
        }
        onItemPlayed(item);
    }

    public synchronized void addAll(TaggedCallback other) {
        // Entries of the other list are appended in order under this object's monitor.
        Iterator it = ((List) other.payload).iterator();
        while (it.hasNext()) {
            Object item = it.next();
            ((List) this.payload).add((BookEntry) item);
            ((BookEntry) item).getClass();
        }
    }

    @Override
    public void run() {
        // Host is the activity and payload is the Bundle given at construction, unlike finish,
        // which reads the activity's saved state.
        BaseReaderActivity2.handleStartupDestination((BaseReaderActivity2) this.host, (Bundle) this.payload);
    }

    /**
     * Kind 10: after the deep link of a routed start (host is the ActivityEventHandler), the start
     * goes on to its first screen with the activity's saved state, as the other route modes do.
     */
    @Override
    public void finish() {
        BaseReaderActivity2 activity = ((ActivityEventHandler) this.host).activity;
        BaseReaderActivity2.handleStartupDestination(activity, activity.savedState);
    }

    @Override
    public void onFailure(String errorMessage) {
        // Both branches first clear the pending assistant response in the manager, then show the
        // message and run hideCursor() in the page; kind 8 shows it in the chat fragment, other
        // kinds append it to the chapter fragment.
        switch (this.kind) {
            case 8: {
                ((AIManager) this.payload).resetPendingAssistantResponse("assistant-chat");
                AiChatFragment fragment = (AiChatFragment) this.host;
                fragment.showError3(errorMessage);
                fragment.runScript("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + errorMessage);
                return;
            }
            default: {
                ((AIManager) this.payload).resetPendingAssistantResponse("assistant-chat");
                ChapterFragment fragment = (ChapterFragment) this.host;
                ChapterFragment.appendResponse(fragment, errorMessage);
                fragment.runScript("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + errorMessage);
                return;
            }
        }
    }

    @Override
    public void onResponseError(String errorMessage) {
        // Same flow as the string onFailure, except the shown text is prefixed with "Error: ".
        switch (this.kind) {
            case 8: {
                ((AIManager) this.payload).resetPendingAssistantResponse("assistant-chat");
                AiChatFragment fragment = (AiChatFragment) this.host;
                fragment.showError3("Error: " + errorMessage);
                fragment.runScript("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + errorMessage);
                return;
            }
            default: {
                ((AIManager) this.payload).resetPendingAssistantResponse("assistant-chat");
                ChapterFragment fragment = (ChapterFragment) this.host;
                ChapterFragment.appendResponse(fragment, "Error: " + errorMessage);
                fragment.runScript("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + errorMessage);
                return;
            }
        }
    }

    @Override
    public void onResponseSuccess(String response) {
        // Receives the reply in streamed pieces: each piece is appended to the manager's pending
        // response until the "[DONE]" marker finalizes it with the value 20.
        switch (this.kind) {
            case 8: {
                AIManager manager = (AIManager) this.payload;
                if ("[DONE]".equals(response)) {
                    manager.finalizeAssistantResponse("assistant-chat", 20);
                } else {
                    manager.appendAssistantResponse("assistant-chat", response);
                }
                ((AiChatFragment) this.host).showError3(response);
                return;
            }
            default: {
                AIManager manager2 = (AIManager) this.payload;
                if ("[DONE]".equals(response)) {
                    manager2.finalizeAssistantResponse("assistant-chat", 20);
                } else {
                    manager2.appendAssistantResponse("assistant-chat", response);
                }
                ChapterFragment.appendResponse((ChapterFragment) this.host, response);
                return;
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Network-level failure from Retrofit. Kind 0 reports to the feed loader, kind 5 to the
        // books listener, kind 6 also sets the builder's versions to an empty list, and other
        // kinds clear the builder's verses.
        switch (this.kind) {
            case 0:
                ((LanguageListLoader) this.payload).onFeedFailed((Channel) this.host, t.getMessage());
                return;
            case 5:
                ((BooksExportCallback) this.payload).onFailure(ApiRequestBuilder.errorMessageOf(t));
                return;
            case 6:
                ((ApiRequestBuilder) this.host).versions = Collections.EMPTY_LIST;
                ((BibleListCallback) this.payload).onFailure(ApiRequestBuilder.errorMessageOf(t));
                return;
            default:
                ((ApiRequestBuilder) this.host).verses = null;
                ((PlatformCallback) this.payload).onFailure(ApiRequestBuilder.errorMessageOf(t));
                return;
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Stays null unless an image meta tag is found; a null image is still reported as saved,
        // not as a failure.
        String meta = null;
        switch (this.kind) {
            case 0: {
                Channel entry = (Channel) this.host;
                LanguageListLoader loader = (LanguageListLoader) this.payload;
                // Kind 0 failure cases: a non-2xx status reports "HTTP " plus the code, a null
                // body reports "Empty response body", and an IOException while reading reports its
                // message.
                if (response.isSuccessful()) {
                    ResponseBody body = (ResponseBody) response.body();
                    if (body == null) {
                        loader.onFeedFailed(entry, "Empty response body");
                        return;
                    }
                    try {
                        String html = body.string();
                        if (!StringUtils.isBlank(html)) {
                            // Prefer the Open Graph image, fall back to the Twitter card image
                            Matcher matcher = Pattern.compile("<meta\\s+property=[\"']og:image[\"']\\s+content=[\"']([^\"']+)[\"']", 2).matcher(html);
                            if (matcher.find()) {
                                meta = matcher.group(1);
                            } else {
                                Matcher twitterMatcher = Pattern.compile("<meta\\s+name=[\"']twitter:image[\"']\\s+content=[\"']([^\"']+)[\"']", 2).matcher(html);
                                if (twitterMatcher.find()) {
                                    meta = twitterMatcher.group(1);
                                }
                            }
                        }
                        loader.onFeedSaved(entry, meta);
                        return;
                    } catch (IOException e) {
                        loader.onFeedFailed(entry, e.getMessage());
                        return;
                    }
                }
                loader.onFeedFailed(entry, "HTTP " + response.code());
                return;
            }
            case 5: {
                BooksExportCallback booksExportCallback = (BooksExportCallback) this.payload;
                ApiRequestBuilder requestBuilder = (ApiRequestBuilder) this.host;
                // A successful response stores the book list on the builder; a body whose list is
                // null is reported as missing data, and a failed or empty response reports its
                // HTTP code.
                if (response.isSuccessful() && response.body() != null) {
                    requestBuilder.songs = ((BookList) response.body()).getBooks();
                    List songs = requestBuilder.songs;
                    if (songs != null) {
                        booksExportCallback.onResponseSuccess("OK");
                        return;
                    } else {
                        booksExportCallback.onResponseError("Request Books Error: Missing 'data' in response.");
                        return;
                    }
                }
                booksExportCallback.onResponseError("Request Books Error: " + response.code());
                return;
            }
            case 6: {
                BibleListCallback bibleListCallback = (BibleListCallback) this.payload;
                ApiRequestBuilder requestBuilder = (ApiRequestBuilder) this.host;
                // A 204 counts as successful in Retrofit but has no body, so it is checked first;
                // otherwise it would land in the null-body error branch.
                if (response.code() == 204) {
                    requestBuilder.versions = Collections.EMPTY_LIST;
                    bibleListCallback.onResponseSuccess("NO_CONTENT");
                    return;
                } else if (!response.isSuccessful() || response.body() == null) {
                    requestBuilder.versions = Collections.EMPTY_LIST;
                    bibleListCallback.onResponseError("Request Bibles Error: " + response.code());
                    return;
                } else {
                    List bibles = ((BiblePage) response.body()).getBibles();
                    if (bibles != null) {
                        ArrayList arrayList = new ArrayList();
                        for (Object item : bibles) {
                            BibleMetadata bible = (BibleMetadata) item;
                            int id = bible.getId();
                            // Drops every Bible whose id equals the first entry of
                            // BibleCatalog.defaultVersionIds and keeps the rest in response order.
                            if (BibleCatalog.defaultVersionIds[0] == id) {
                                continue;
                            }
                            arrayList.add(bible);
                        }
                        requestBuilder.versions = arrayList;
                        bibleListCallback.onResponseSuccess("OK");
                        return;
                    }
                    requestBuilder.versions = Collections.EMPTY_LIST;
                    bibleListCallback.onResponseError("Request Bibles Error: Missing 'data' in response.");
                    return;
                }
            }
            default: {
                PlatformCallback platformCallback = (PlatformCallback) this.payload;
                ApiRequestBuilder requestBuilder = (ApiRequestBuilder) this.host;
                // Default kind fetches a single Bible: success stores it in verses, and any
                // failure sets verses to null before reporting the code.
                if (response.isSuccessful() && response.body() != null) {
                    requestBuilder.verses = (BibleMetadata) response.body();
                    platformCallback.onResponseSuccess("OK");
                } else {
                    requestBuilder.verses = null;
                    platformCallback.onResponseError("Request Bible Error: " + response.code());
                }
                return;
            }
        }
    }

    @Override
    public void onCompletion(AudioEngine player) {
        switch (this.kind) {
            // Kind 12: the slot holding this exact player, compared by identity, has its reference
            // cleared before release, so the pool does not keep a released player; only the first
            // matching slot is cleared.
            case 12: {
                AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
                PlayerPool audioSettings = fragment.getAppSettings();
                if (audioSettings != null) {
                    Object slot = null;
                    Iterator it = audioSettings.players.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Object pool = it.next();
                        if (((PlayerSlot) pool).player == player) {
                            slot = pool;
                            break;
                        }
                    }
                    if (slot != null) {
                        ((PlayerSlot) slot).player = null;
                    }
                }
                player.release();
                AudioCompletionListener listener = (AudioCompletionListener) this.payload;
                // The chained completion listener in payload runs last, after the player is
                // already released.
                if (listener != null) {
                    listener.onCompletion(player);
                }
                return;
            }
            default: {
                ChapterFragment fragment = (ChapterFragment) this.host;
                // Other kinds treat the completion as the end of a quiz question's audio; payload
                // is the question it was started for.
                QuizQuestion playlistItem = (QuizQuestion) this.payload;
                // A completion for a question that is no longer current is ignored, so a late
                // event cannot advance past the question now shown.
                if (playlistItem == fragment.getCurrentQuizQuestion()) {
                    int index = playlistItem.findSelectedIndex();
                    // With no answer selected nothing is submitted, but the advance step still runs.
                    if (index >= 0) {
                        fragment.selectAnswer(index, true);
                    }
                    // The quiz setting "auto-advance" chooses between moving on at once and
                    // showing the next button in the page.
                    if (fragment.getQuiz().settings.getBoolean("auto-advance")) {
                        fragment.goToNextQuestion();
                    } else {
                        fragment.runScript("showNextButton()");
                    }
                }
                return;
            }
        }
    }

    public synchronized void addItem(BookEntry item) {
        ((List) this.payload).add(item);
        // getClass() on a null item throws NullPointerException, after the null has been added.
        item.getClass();
    }

    public synchronized BookEntry peekLast() {
        // Returns null for an empty list. The synchronized modifier excludes addItem and addAll
        // while size and index are read, but other writers that take only the list lock are not
        // excluded.
        return isEmpty2() ? null : getItem(size2() - 1);
    }

    public boolean isEmpty2() {
        boolean isEmpty;
        // Each of these helpers takes the list's own lock, so a single read is consistent even
        // without this object's monitor.
        synchronized ((List) this.payload) {
            isEmpty = ((List) this.payload).isEmpty();
        }
        return isEmpty;
    }

    public int size2() {
        int size;
        synchronized ((List) this.payload) {
            size = ((List) this.payload).size();
        }
        return size;
    }

    public BookEntry getItem(int index) {
        BookEntry item;
        synchronized ((List) this.payload) {
            // An index outside 0..size-1 throws IndexOutOfBoundsException.
            item = (BookEntry) ((List) this.payload).get(index);
        }
        return item;
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        // Tells Glide this encoder writes the transformed resource, not the original source data.
        return EncodeStrategy.TRANSFORMED;
    }

    public void loadCache() {
        // Kind 19 loads lazily: host is null only until the first call, so later calls reuse the
        // map.
        if (this.host == null) {
            String cacheFileLocation = AppUtils.joinPath(((AppApplication) this.payload).getFilesDir().getPath(), "/fcbh");
            // The map is created before the file is read, so a missing file or an IOException
            // leaves it empty or partly filled, and later calls do not read the file again.
            this.host = new HashMap();
            if (AppUtils.fileExists(cacheFileLocation)) {
                try {
                    InputStream inputStream = new FileInputStream(cacheFileLocation);
                    BufferedReader cache = new BufferedReader(new InputStreamReader(inputStream));
                    // Each line holds a tab-separated key and value
                    Pattern pattern = Pattern.compile("(.*)\t(.*)");
                    while (true) {
                        String cacheFileLine = cache.readLine();
                        if (cacheFileLine == null) {
                            break;
                        }
                        Matcher matcher = pattern.matcher(cacheFileLine);
                        // The first group is greedy, so "a\tb\tc" splits at the last tab into key
                        // "a\tb" and value "c"; lines without a tab are skipped and a repeated key
                        // keeps the later value.
                        if (matcher.find()) {
                            ((HashMap) this.host).put(matcher.group(1), matcher.group(2));
                        }
                    }
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onItemClicked(MediaItem2 item) {
        // Shows a file-not-found message built from the translated text, with %filename% replaced
        // by the file name taken from the item's path.
        AudioPlayerFragment fragment = (AudioPlayerFragment) this.host;
        String name = StringUtils.getFileName(item.settings.fileName);
        String message = Translator.INSTANCE.translate("Audio_File_Not_Found");
        // If the translation is blank no message is shown, but the buttons are still reset and the
        // item's listener still notified.
        if (StringUtils.isNotBlank(message)) {
            fragment.showMessageOnUi(message.replace("%filename%", name));
        }
        fragment.updateAudioButtons(AudioState.PAUSED);
        CompletionListener completionListener = item.source;
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    /**
     * Host is the audio fragment, which takes over once the file is located; processItem also ends
     * here.
     */
    @Override
    public void onItemPlayed(MediaItem2 item) {
        ((AudioPlayerFragment) this.host).onFileFound(item);
    }

    /**
     * Sets only kind; the boolean is not stored, and host and payload stay null.
     */
    public TaggedCallback(int kind, boolean flag) {
        this.kind = kind;
    }

    public TaggedCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    /**
     * The boolean is not stored.
     */
    public TaggedCallback(int kind, Object host, Object payload, boolean z) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    /**
     * Argument order differs from the other constructors: the first argument becomes payload and
     * the second becomes host.
     */
    public TaggedCallback(Object host, Object payload, int kind) {
        this.kind = kind;
        this.payload = host;
        this.host = payload;
    }

    /**
     * Kind 23: an empty HashMap as payload and the dispatcher as host.
     */
    public TaggedCallback(TypedDispatcher typedDispatcher) {
        this.kind = 23;
        this.payload = new HashMap();
        this.host = typedDispatcher;
    }

    /**
     * Kind 26 builds a synchronized list with a ConcurrentHashMap; 27 a head node with a
     * key-to-node map for the grouped LRU methods; 28 a lock map with a LockPool for releaseLock;
     * every other kind two freshly reset ReadingState objects.
     */
    public TaggedCallback(int kind) {
        this.kind = kind;
        if (kind == 26) {
            this.payload = Collections.synchronizedList(new ArrayList());
            this.host = new ConcurrentHashMap();
        } else if (kind == 27) {
            // This head node, with a null key, is where every list walk starts and stops.
            this.payload = new LruNode(null);
            this.host = new HashMap();
        } else if (kind != 28) {
            ReadingState readingState = new ReadingState();
            this.payload = readingState;
            ReadingState readingState2 = new ReadingState();
            this.host = readingState2;
            readingState.reset();
            readingState2.reset();
        } else {
            this.payload = new HashMap();
            this.host = new LockPool(0);
        }
    }

    /**
     * Kind 27. Returns the last value of the least recently used group that still has values, or
     * null when no group does.
     */
    public Object pollLeastRecent() {
        LruNode head = (LruNode) this.payload;
        LruNode node = head.prev;
        // Walk backwards from the tail, dropping groups that have no values left
        while (!node.equals(head)) {
            // Example: tail group B is empty and group A before it holds [x]; B is unlinked,
            // removed from the map and its key offered, then x is returned and A stays linked even
            // if now empty.
            Object key = node.key;
            ArrayList list = node.values;
            Object remove = null;
            int sizeFileEntry = list != null ? list.size() : 0;
            if (sizeFileEntry > 0) {
                ArrayList list2 = node.values;
                remove = list2.remove(sizeFileEntry - 1);
            }
            if (remove != null) {
                return remove;
            }
            LruNode prev = node.prev;
            prev.next = node.next;
            node.next.prev = prev;
            ((HashMap) this.host).remove(key);
            ((LruKey) key).offer();
            // Unlinking changed only the neighbours' pointers, so node.prev still leads to the
            // next candidate.
            node = node.prev;
        }
        return null;
    }

    /**
     * Kind 27. Marks the group for this key as most recently used and returns its last value, or
     * null if the group is new or empty.
     */
    public Object takeFromGroupedMap(LruKey str) {
        HashMap map = (HashMap) this.host;
        LruNode node = (LruNode) map.get(str);
        if (node == null) {
            node = new LruNode(str);
            map.put(str, node);
        } else {
            // The map already holds an equal key, so the caller's key is handed to offer() and
            // only the stored key remains in use.
            str.offer();
        }
        // Unlink the node and move it right after the head
        LruNode prev = node.prev;
        prev.next = node.next;
        node.next.prev = prev;
        node.prev = (LruNode) this.payload;
        // node.next is read from the head before head.next is reassigned, which is why these four
        // assignments must stay in this order.
        node.next = node.prev.next;
        node.next.prev = node;
        node.prev.next = node;
        ArrayList list = node.values;
        int sizeFileEntry = list != null ? list.size() : 0;
        if (sizeFileEntry > 0) {
            ArrayList list2 = node.values;
            return list2.remove(sizeFileEntry - 1);
        }
        return null;
    }

    /**
     * Kind 27. Appends a value to the group for this key; values behave as a stack, since
     * takeFromGroupedMap and pollLeastRecent remove the last one added.
     */
    public void addToGroupedMap(LruKey str, Object obj) {
        HashMap map = (HashMap) this.host;
        LruNode node = (LruNode) map.get(str);
        if (node == null) {
            node = new LruNode(str);
            node.prev = node;
            // Link the new node in just before the head, i.e. at the tail
            LruNode head = (LruNode) this.payload;
            node.prev = head.prev;
            node.next = head;
            head.prev = node;
            node.prev.next = node;
            // A new group enters at the least recently used end, while an existing group keeps its
            // place: adding does not count as use.
            map.put(str, node);
        } else {
            str.offer();
        }
        // The value list is created only when the first value arrives.
        if (node.values == null) {
            node.values = new ArrayList();
        }
        node.values.add(obj);
    }

    @Override
    public String toString() {
        // Only kind 27 has a custom form, e.g. "GroupedLinkedMap( {k1:2}, {k2:0} )", listing
        // groups from most to least recent with their value counts.
        if (this.kind != 27) {
            return super.toString();
        }
        StringBuilder builder = new StringBuilder("GroupedLinkedMap( ");
        boolean mapTrans = false;
        for (LruNode node = ((LruNode) this.payload).next; !node.equals(this.payload); node = node.next) {
            mapTrans = true;
            builder.append('{');
            builder.append(node.key);
            builder.append(':');
            ArrayList list = node.values;
            builder.append(list != null ? list.size() : 0);
            builder.append("}, ");
        }
        // The trailing ", " is cut only when a group was printed, so an empty map gives
        // "GroupedLinkedMap(  )".
        if (mapTrans) {
            builder.delete(builder.length() - 2, builder.length());
        }
        builder.append(" )");
        return builder.toString();
    }

    public TaggedCallback(AppApplication application) {
        this.kind = 19;
        // A null host is what makes loadCache read the file on its first call.
        this.host = null;
        this.payload = application;
    }

    /**
     * Kind 28. Drops one holder of the lock for this key; the entry must exist and have at least
     * one interested thread, otherwise an exception is thrown before anything changes.
     */
    public void releaseLock(String str) {
        LockEntry lock;
        synchronized (this) {
            Object entry = ((HashMap) this.payload).get(str);
            Preconditions.checkNotNull(entry, "Argument must not be null");
            lock = (LockEntry) entry;
            int i = lock.interestedThreads;
            if (i < 1) {
                throw new IllegalStateException("Cannot release a lock that is not held, safeKey: " + str + ", interestedThreads: " + lock.interestedThreads);
            }
            i--;
            lock.interestedThreads = i;
            // Example: interestedThreads 2 becomes 1 and the entry stays; 1 becomes 0, so the
            // entry is removed, checked to be the same object, and returned to the pool.
            if (i == 0) {
                LockEntry remove = (LockEntry) ((HashMap) this.payload).remove(str);
                if (!remove.equals(lock)) {
                    throw new IllegalStateException("Removed the wrong lock, expected to remove: " + lock + ", but actually removed: " + remove + ", safeKey: " + str);
                }
                ((LockPool) this.host).offer(remove);
            }
        }
        // The unlock runs after leaving this object's monitor, using the reference captured inside
        // it, even though the entry may already be back in the pool.
        lock.lock.unlock();
    }

    public void sendMessage(int resId, Bundle bundle, Messenger callback) throws RemoteException {
        // The payload Messenger receives the message with arg1 always 1 and replyTo set so the
        // receiver can answer; a RemoteException from send reaches the caller.
        Message obtain = Message.obtain();
        obtain.what = resId;
        obtain.arg1 = 1;
        obtain.setData(bundle);
        obtain.replyTo = callback;
        ((Messenger) this.payload).send(obtain);
    }

    @Override
    public boolean encode(Object obj, File absoluteFile, Options options) {
        // The resource must wrap a BitmapDrawable; its bitmap is rewrapped with the pool in
        // payload so the bitmap encoder in host can write it.
        BitmapResource resource = new BitmapResource(((BitmapDrawable) ((Resource) obj).get()).getBitmap(), (BitmapPool) this.payload);
        return ((BitmapEncoder) this.host).encode(resource, absoluteFile, options);
    }

    @Override
    public void onLoadFailed(Exception arg0) {
        LoadJob unitModuleFragment = (LoadJob) this.host;
        LoadData modulePagerAdapter = (LoadData) this.payload;
        LoadData request = unitModuleFragment.request;
        // The failure is reported only if the job's current request is this callback's request,
        // compared by identity, so a callback for a replaced request is ignored.
        if (request != null && request == modulePagerAdapter) {
            LoadJob unitModuleFragment2 = (LoadJob) this.host;
            LoadData modulePagerAdapter2 = (LoadData) this.payload;
            ImageCacheWriter unitModuleFragmentPresenter = unitModuleFragment2.cacheWriter;
            ImageKey moduleCache = unitModuleFragment2.key;
            DataFetcher unitListFragment = modulePagerAdapter2.fetcher;
            unitModuleFragmentPresenter.onDataFetchFailed(moduleCache, arg0, unitListFragment, unitListFragment.getDataSource());
        }
    }

    @Override
    public void onDataReady(Object data) {
        LoadJob job = (LoadJob) this.host;
        LoadData imageRequest = (LoadData) this.payload;
        LoadData request = job.request;
        if (request != null && request == imageRequest) {
            LoadJob job2 = (LoadJob) this.host;
            LoadData imageRequest2 = (LoadData) this.payload;
            DiskCacheStrategy cacheStrategy = job2.helper.cacheStrategy;
            // Non-null data whose source the cache strategy accepts is kept on the job and the
            // writer is rescheduled with 2; null or uncacheable data goes straight to
            // onDataFetched with the source key.
            if (data != null && cacheStrategy.isDataCacheable(imageRequest2.fetcher.getDataSource())) {
                job2.dataToCache = data;
                job2.cacheWriter.reschedule(2);
                return;
            }
            ImageCacheWriter cacheWriter = job2.cacheWriter;
            Key sourceKey = imageRequest2.sourceKey;
            DataFetcher fetcher = imageRequest2.fetcher;
            cacheWriter.onDataFetched(sourceKey, data, fetcher, fetcher.getDataSource(), job2.key);
        }
    }

    /** Kind 26: the number of queued downloads (the same as size2). */
    public int getCount() {
        return size2();
    }

    /**
     * Kind 9's host (the callback built in onItemLongClicked): the server has given the item's
     * location, so the item is handed on as found.
     */
    public void processItem(MediaItem2 item) {
        onItemPlayed(item);
    }
}
