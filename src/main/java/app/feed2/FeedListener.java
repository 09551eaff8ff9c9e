/*
 * Callbacks that report a channel feed's outcome: failed, unchanged or saved.
 */
package app.feed2;

public interface FeedListener {
    void onFeedFailed(Channel channel, String str);

    void onFeedUnchanged(Channel channel);

    void onFeedSaved(Channel channel, String str);
}
