package app.download;

import app.captions.MediaItem2;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ScriptureReference;
import app.util3.BookEntry;
import app.util3.StringUtils;

/**
 * The download of one chapter's audio (or its timings) of a book: the collection, the book and
 * the chapter, the chapter's media item that receives the file's url, name and saved location,
 * and optionally the verse range asked for.
 */
public final class DownloadTask extends BookEntry {
    public final BookModel model;
    public final BookDocument document;
    public final int chapter;
    public final MediaItem2 media;
    public ScriptureReference reference;

    public DownloadTask(BookModel model, BookDocument document, int chapter, PlaybackState playback) {
        this.model = model;
        this.document = document;
        this.chapter = chapter;
        this.media = playback != null ? playback.getPrimaryTiming() : new MediaItem2();
    }

    /** The server path of the file, once known (kept as the media item's description). */
    @Override
    public String getUrl() {
        return this.media.description;
    }

    @Override
    public void setUrl(String url) {
        this.media.description = url;
    }

    @Override
    public boolean hasUrl() {
        return StringUtils.isNotBlank(this.media.description);
    }

    @Override
    public String getTitle() {
        return this.media.title;
    }

    /** The catalog key of the media's source. */
    @Override
    public String getKey() {
        return this.media.typeCode;
    }

    /** The media's own file name, or else the last segment of its url. */
    @Override
    public String getFileName() {
        return StringUtils.isNotBlank(this.media.fileName) ? this.media.fileName : super.getFileName();
    }
}
