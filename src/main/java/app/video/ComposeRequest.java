package app.video;

import java.util.ArrayList;
import java.util.Locale;

/**
 * What MediaComposer is asked to make: an audio clip (inputPath cut from startPosition to
 * endPosition, in milliseconds, into outputPath) or a video (the audio at audioPath under the
 * slide images, at the given dimensions or the first image's size, into outputPath).
 */
public final class ComposeRequest {
    public String inputPath;
    public String audioPath;
    public String outputPath;
    public long startPosition;
    public long endPosition;
    public final ArrayList<SlideImage> images = new ArrayList<>();
    public final Dimensions dimensions = new Dimensions();

    public final ArrayList<SlideImage> getImages() {
        return this.images;
    }

    /**
     * A position in milliseconds as minutes, seconds and milliseconds: 83456 gives "1:23.456".
     */
    public static String formatPosition(long positionMs) {
        long minutes = positionMs / 60000L;
        long seconds = (positionMs / 1000L) % 60L;
        long millis = positionMs % 1000L;
        return String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, millis);
    }
}
