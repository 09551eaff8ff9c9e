package app.reader2;

import java.util.EnumSet;
import java.util.HashMap;

public enum SongSortOrder {
    BY_SONG_NUMBER("number"),
    BY_SONG_TITLE("title"),
    BY_FAVORITES("favorites");

    /**
     * Maps each key, such as "title", to its constant. Filled once when the class loads; an
     * unknown key gets null.
     */
    public final static HashMap byKey = new HashMap();

    static {
        // iterate the list of "SongSortOrder" objects and provide a key/value pair for each
        for (SongSortOrder option : EnumSet.allOf(SongSortOrder.class))
            SongSortOrder.byKey.put(option.key, option);
    }

    public final String key;

    SongSortOrder(String key) {
        this.key = key;
    }

}
