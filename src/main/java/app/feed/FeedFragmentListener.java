package app.feed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.feed2.Channel;
import app.feed2.FeedListener;

/**
 * Feed listener picked by kind. Kind 0 redraws a FeedFragment's item list when a fetch of its feed
 * has been saved; the answer comes on a network thread, so the redraw is posted to the main
 * thread.
 */
public final class FeedFragmentListener implements FeedListener {
    public final int kind;
    public final Object target;

    public FeedFragmentListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFeedSaved(Channel channel, String str) {
        switch (this.kind) {
            default:
                FeedFragment fragment = (FeedFragment) this.target;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Only the list page is redrawn, and only while the fragment still shows
                    // this feed.
                    if (fragment.isAdded() && fragment.feed == channel && fragment.currentItem == null) {
                        fragment.renderFeedList(channel);
                    }
                });
                return;
        }
    }

    @Override
    public final void onFeedFailed(Channel channel, String str) {
        Log.i("AB-FeedFragment", "Feed refresh failed: " + channel.title + " error=" + str);
    }

    @Override
    public final void onFeedUnchanged(Channel channel) {
        Log.i("AB-FeedFragment", "Feed not modified: " + channel.title);
    }
}
