package app.media;

import app.captions.MediaItem2;
import app.reader2.ScriptureReference;

/**
 * An audio section of a book: the media file that covers a given range of verses, and the image
 * shown with it, if any.
 */
public final class MediaRef {
    public ScriptureReference reference;
    public MediaItem2 media;
    public String imageFilename;

    /** Whether the media names the verses it covers, so that a title can be made from them. */
    public final boolean isResolvable() {
        return this.reference != null;
    }

    /** Whether the section has both its verses and its media file. */
    public final boolean isValid() {
        return this.reference != null && this.media != null;
    }
}
