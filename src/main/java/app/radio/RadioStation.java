package app.radio;

/**
 * A configured radio station: its id (the "radio-station" feature flag and the "id" argument of the
 * fragment tagged "Radio" hold it), the title shown on the app bar, the stream address and the
 * image shown while it plays.
 */
public final class RadioStation {
    public String id;
    public String title;
    public String url;
    public String image;

    public RadioStation() {
    }

    public RadioStation(String id, String title, String url, String image) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.image = image;
    }
}
