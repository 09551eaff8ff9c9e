/*
 * Refreshes each configured feed as a WorkManager job, skipping the run when a stored refresh time
 * is under three hours old. It loads the library when needed, requests one fetch per feed with a
 * callback that shares a countdown of pending feeds, and returns a future that finishWith
 * completes once.
 */
package org.renvaren.app.android.common.feed;

import app.feed.FeedManager;
import app.feed.FeedRefreshCallback;

import app.annotations.AnnotationList;

import app.feed2.Channel;

import app.main.DataManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.bririvan.zh.tov.bible.AppApplication;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.reader2.ReaderSession;

import app.ui4.FileManager;

/**
 * Background worker that refreshes all configured feeds.
 */
public class FeedRefreshWorker extends ListenableWorker {
    /**
     * Three hours, that is 10,800,000 ms.
     */
    public static final long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);
    public static final int MAX_ATTEMPTS = 0;

    public final SettableFuture<Result> resultFuture = SettableFuture.create();
    public final AtomicBoolean finished = new AtomicBoolean(false);

    public FeedRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        // Throws ClassCastException if the application context is not an AppApplication.
        AppApplication application = (AppApplication) context;

        Log.i("AB-FeedRefreshWorker", "Refreshing feeds...");

        SharedPreferences prefs = context.getSharedPreferences("feed_refresh", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so a first run is never skipped. Example: last refresh
        // at 10:00, now 12:00, 2 h is under 3 h, so the run ends in success without fetching.
        long lastRefreshMs = prefs.getLong("last_refresh_ms", 0L);
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastRefreshMs < REFRESH_INTERVAL_MS) {
            Log.i("AB-FeedRefreshWorker", "Skipping refresh: last refresh too recent");
            return finishWith(Result.success());
        }

        DataManager dataManager = application.getSpeechHelper();
        ReaderSession appState = application.appState;
        // The library is loaded only when the session has no playable content; a failed load asks
        // WorkManager to retry later.
        if (!appState.hasPlayableContent()) {
            if (!dataManager.loadLibrary(false)) {
                Log.i("AB-FeedRefreshWorker", "Unable to load app definition; retrying");
                return finishWith(Result.retry());
            }
        }

        FileManager fileManager = dataManager.getFileManager();
        FeedManager feedManager = new FeedManager(fileManager);
        AnnotationList feeds = appState.feeds;
        if (feeds == null || feeds.isEmpty()) {
            Log.i("AB-FeedRefreshWorker", "No feeds configured");
            return finishWith(Result.success());
        }

        Log.i("AB-FeedRefreshWorker", "Refreshing feeds: count=" + feeds.size());

        // Starts at the feed count, e.g. 4 for four feeds, and the same counter goes to every
        // callback.
        AtomicInteger remaining = new AtomicInteger(feeds.size());
        for (Object rawFeed : feeds) {
            Channel channel = (Channel) rawFeed;
            Log.i("AB-FeedRefreshWorker", "Refreshing feed: " + channel.title);
            // Checked before each fetch; fetches already requested are not cancelled here.
            if (isStopped()) {
                Log.i("AB-FeedRefreshWorker", "Work stopped; aborting");
                return finishWith(Result.failure());
            }

            feedManager.fetchFeed(channel, new FeedRefreshCallback(this, remaining, context));
        }

        // Returned still pending; within this class only finishWith sets it, and each callback is
        // given this worker and the shared counter.
        return resultFuture;
    }

    /**
     * compareAndSet lets only the first result through; later calls, such as success after
     * failure, leave the future as it is and just return it.
     */
    public final SettableFuture<Result> finishWith(Result result) {
        if (finished.compareAndSet(false, true)) {
            resultFuture.set(result);
        }
        return resultFuture;
    }
}
