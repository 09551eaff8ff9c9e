/*
 * Scroll queries, plus flags for full screen, embedded YouTube videos and zoom state, that an
 * implementing host provides.
 */
package app.ui5;

public interface YouTubeHost {

    void setAllowFullScreen(boolean value);

    int getVerticalScrollRange();

    int getScrollYPosition();

    void setEmbeddedYouTubeVideos(boolean isSet);

    void setFullyZoomedOut(boolean notZoomedOut);
}
