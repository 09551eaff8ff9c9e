/*
 * Receives the outcome of a network request and routes it by type. For type 0 each outcome is
 * moved onto the activity's UI thread: errors become SnackbarRunnable tasks, and success shows the
 * stored scripture reference again. For type 1, errors are logged and passed straight to the
 * BibleListCallback. Success starts a follow-up request for an access token, built from the admin
 * credentials of a fresh builder, with token, Bible fetch and books export callbacks each
 * constructed around the next and the innermost around that BibleListCallback.
 */
package app.main;

import app.bible.model.BibleMetadata;
import app.books.export.BibleListCallback;
import app.books.export.BooksExportCallback;
import app.feed.CallbackAdapter;
import app.feed.ChapterShareManager;
import app.network2.ApiRequestBuilder;
import app.network2.BibleFetchCallback;
import app.network2.ResponseCallback;
import app.network2.TokenAuthCallback;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

import okhttp3.Credentials;

/**
 * Serves two request kinds chosen by type: 0 for a BaseReaderActivity2 passage request and 1 for a
 * Platform Bible list request. What owner, context, displayListener and requestId hold depends on
 * type.
 */
public final class PlatformCallback implements ResponseCallback {

    /**
     * 0 or 1, fixed by whichever constructor ran.
     */
    public final int type;
    /**
     * Type 0 holds the activity; type 1 holds the ChapterShareManager.
     */
    public final Object owner;
    /**
     * For type 1, the request id used in log lines and passed down the callback chain; for type 0,
     * the playing position.
     */
    public final int requestId;
    /**
     * Type 0 holds the BookModel; type 1 holds the ApiRequestBuilder whose verses field is read on
     * success.
     */
    public final Object context;
    /**
     * Type 0 holds the ScriptureReference; type 1 holds the BibleListCallback.
     */
    public final Object displayListener;

    public PlatformCallback(ChapterShareManager chapterShareManager, int requestId, ApiRequestBuilder context, BibleListCallback apiCallback) {
        this.type = 1;
        this.owner = chapterShareManager;
        this.requestId = requestId;
        this.context = context;
        this.displayListener = apiCallback;
    }

    public PlatformCallback(BaseReaderActivity2 audioService, BookModel aodResponse, ScriptureReference requestInfo, int actualPosition) {
        this.type = 0;
        this.owner = audioService;
        this.context = aodResponse;
        this.displayListener = requestInfo;
        this.requestId = actualPosition;
    }

    @Override
    public void onFailure(String message) {
        switch (this.type) {
            // For type 0, failure and response error take the same route and differ only in the
            // SnackbarRunnable mode: 1 here, 0 in onResponseError.
            case 0:
                ((BaseReaderActivity2) this.owner).runOnUiThread(new SnackbarRunnable(this, message, 1));
                return;
            default:
                // Type 1 logs the request id, then hands the message to the listener unchanged.
                Log.i("AB-Platform", "Platform Bible request failure: " + requestId + ", message=" + message);
                ((BibleListCallback) displayListener).onFailure(message);
                return;
        }
    }

    @Override
    public void onResponseError(String message) {
        switch (this.type) {
            case 0:
                ((BaseReaderActivity2) this.owner).runOnUiThread(new SnackbarRunnable(this, message, 0));
                return;
            default:
                Log.i("AB-Platform", "Platform Bible request error: " + requestId + ", error=" + message);
                ((BibleListCallback) displayListener).onResponseError(message);
                return;
        }
    }

    @Override
    public void onResponseSuccess(String responseText) {
        switch (this.type) {
            case 0: {
                // Fields are copied into locals for the lambda, which runs later on the UI thread.
                final Activity audioService = (BaseReaderActivity2) this.owner;
                BookModel data = (BookModel) this.context;
                ScriptureReference nextPassage = (ScriptureReference) displayListener;
                int playingPosition = requestId;
                // Once the chapter is downloaded, the reference is shown again on the UI thread.
                audioService.runOnUiThread(() -> ((BaseReaderActivity2) audioService).showScriptureReference(data, nextPassage, playingPosition));
                return;
            }
            default: {
                Log.i("AB-Platform", "Platform Bible request success: " + requestId);
                // Metadata from the finished request goes into BooksExportCallback, while the
                // follow-up calls use a fresh builder from createConfig.
                BibleMetadata metadata = (BibleMetadata) ((ApiRequestBuilder) this.context).verses;
                ChapterShareManager manager = (ChapterShareManager) this.owner;
                BibleListCallback apiCallback = (BibleListCallback) displayListener;
                int id = requestId;
                Log.i("AB-Platform", "Requesting books from Platform: " + id);
                ApiRequestBuilder builder = manager.createConfig();
                String packageName = ((ReaderSession) manager.source).packageName;
                BooksExportCallback booksCallback = new BooksExportCallback(manager, builder, id, apiCallback, metadata);
                // The builder's entries field serves as the child app key, which is sent together
                // with the package name as the token request's parameters.
                String childAppKey = (String) builder.entries;
                BibleFetchCallback fetchCallback = new BibleFetchCallback(builder, id, booksCallback);
                HashMap map = new HashMap<>();
                map.put("child_app_key", childAppKey);
                map.put("package_name", packageName);
                TokenAuthCallback tokenCallback = new TokenAuthCallback(builder, map, fetchCallback);
                // A token can only be requested when both admin credentials are present
                if (!StringUtils.isBlank((String) builder.notes) && !StringUtils.isBlank((String) builder.clientSecret)) {
                    // The token request sends HTTP Basic credentials built from notes and
                    // clientSecret with the OAuth2 client_credentials grant, and is enqueued
                    // asynchronously through a CallbackAdapter in mode 12.
                    ApiRequestBuilder.apiService()
                            .requestAccessToken(Credentials.basic((String) builder.notes, (String) builder.clientSecret), "client_credentials")
                            .enqueue(new CallbackAdapter(12, tokenCallback));
                } else {
                    // With credentials missing, no request is sent, and the error enters
                    // tokenCallback's error path so it still goes through the same callback chain.
                    tokenCallback.onResponseError("Auth Token Error: Missing admin app key or client secret.");
                }
                return;
            }
        }
    }
}
