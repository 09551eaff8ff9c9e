package app.storage;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Where downloaded audio and made videos are kept ("audio-storage-location",
 * "video-storage-location" settings): the app's own folder or the shared media store.
 */
public enum StorageLocation
{
    APP_SPECIFIC("app-specific"),

    MEDIA_STORE("media-store");

    private StorageLocation( String value ) {
        this.value = value; }

    /**
     * Keys are the hyphenated setting values; unknown strings give null.
     */
    public static final HashMap<String,StorageLocation> BY_VALUE = new HashMap<String,StorageLocation>();
    public final String value;

    static {
        for ( StorageLocation s : EnumSet.allOf( StorageLocation.class ))
            BY_VALUE.put( s.value, s );
    }
}
