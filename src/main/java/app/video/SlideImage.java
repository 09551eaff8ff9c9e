package app.video;

/**
 * One image of a video slideshow and how long it is shown, in milliseconds.
 */
public final class SlideImage {
    public String path;
    public int durationMs;
}
