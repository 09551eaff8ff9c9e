/*
 * Receives the result of each feed refresh run by a background refresh worker and decides when
 * that worker finishes. A shared AtomicInteger counts the feeds still pending. Saved or unchanged
 * feeds decrement it, and the callback that brings it to zero records the time and finishes the
 * worker with success. A failure finishes the worker with retry straight away, without
 * decrementing the counter.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import app.feed2.Channel;
import app.feed2.FeedListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.renvaren.app.android.common.feed.FeedRefreshWorker;

public final class FeedRefreshCallback implements FeedListener {

    public final FeedRefreshWorker worker;

    public final AtomicInteger pendingCount;

    public final Context context;

    public FeedRefreshCallback(FeedRefreshWorker worker, AtomicInteger pendingCount, Context context) {
        this.worker = worker;
        this.pendingCount = pendingCount;
        this.context = context;
    }

    public final void onFeedFinished() {
        // decrementAndGet is atomic, so when the counter starts at N and each feed reports once,
        // only the last report sees zero. For example, with 3 feeds, the third save or unchanged
        // result finishes the worker.
        if (this.pendingCount.decrementAndGet() == 0) {
            Log.i("AB-FeedRefreshWorker", "All feeds processed");
            FeedRefreshWorker worker = this.worker;
            int i = FeedRefreshWorker.MAX_ATTEMPTS;
            Context context = this.context;
            // Stores the current time in milliseconds under "last_refresh_ms" in the private
            // "feed_refresh" preferences. apply() writes asynchronously.
            context.getSharedPreferences("feed_refresh", 0).edit().putLong("last_refresh_ms", System.currentTimeMillis()).apply();
            ListenableWorker.Result success = ListenableWorker.Result.success();
            worker.finishWith(success);
        }
    }

    @Override // app.feed2.FeedListener
    public final void onFeedSaved(Channel pFeed, final String pMessage) {
        Log.i("AB-FeedRefreshWorker", "Feed refreshed: " + pFeed.title);
        onFeedFinished();
    }

    @Override // app.feed2.FeedListener
    public final void onFeedFailed(final Channel pFeed, final String pMessage) {
        Log.i("AB-FeedRefreshWorker", "Feed refresh failed: " + pFeed.title + " error=" + pMessage);
        // A single failed feed ends the whole run with retry, even while other feeds are still
        // pending.
        ListenableWorker.Result retry = ListenableWorker.Result.retry();
        FeedRefreshWorker worker = this.worker;
        int i = FeedRefreshWorker.MAX_ATTEMPTS;
        worker.finishWith(retry);
    }

    @Override // app.feed2.FeedListener
    public final void onFeedUnchanged(Channel pFeed) {
        Log.i("AB-FeedRefreshWorker", "Feed not modified: " + pFeed.title);
        onFeedFinished();
    }
}
