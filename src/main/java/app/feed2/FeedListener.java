package app.feed2;

/**
 * Callbacks reporting a channel's error, completion and status text.
 */
public interface FeedListener {
    void onFeedError(Channel channel, String str);

    void onFeedLoaded(Channel channel);

    void onFeedStatus(Channel channel, String str);
}
