package app.model;

/**
 * Something playable by address: the stream or file url, and kind, the id the player reports it
 * under (for a radio station, the station id).
 */
public final class AudioItem {
    public String url;
    public String kind;

    public AudioItem() {
    }

    public AudioItem(String url, String kind) {
        this.url = url;
        this.kind = kind;
    }
}
