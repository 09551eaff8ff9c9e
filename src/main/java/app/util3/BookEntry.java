package app.util3;

import app.media2.MediaItem2;

/**
 * An item of the download queue. status: 3 done, 4 failed, 5 cancelled, 6 while its server url
 * is fetched. progress is the whole percent of this item; weight is the number of items it is
 * shown among (1 for an item queued alone) and currentWeight the share already done before it, so the overall percent is
 * progress / weight + currentWeight.
 */
public abstract class BookEntry {
    public int status;
    public int progress;
    public int weight = 1;
    public int currentWeight;
    public int retryDelay;
    public String errorMessage;
    public int errorCode;
    public MediaItem2 audioItem;

    public String getUrl() { return null; }
    public void setUrl(String url) { }
    public String getTitle() { return null; }
    public String getImage() { return null; }
    public boolean hasUrl() { return false; }

    /** The catalog key of the item's download source; entries without one give null. */
    public String getKey() { return null; }

    /** The last path segment of the url without its query, e.g. "c01.mp3" for ".../c01.mp3?x=1". */
    public String getFileName() {
        String url = getUrl();
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
