package app.reader2;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Display detail. byKey maps a key such as "phrase" to its constant and is filled once when the
 * class loads.
 */
public enum DisplayLevel {
    NONE("none"),
    VERSE_LEVEL("verse"),
    PHRASE_LEVEL("phrase"),
    HEADING_LEVEL("heading");

    // maps keys to the associated DisplayLevel
    public final static HashMap byKey = new HashMap();

    static {
        // iterate the list of "DisplayLevel" objects and provide a key/value pair for each
        for (DisplayLevel option : EnumSet.allOf(DisplayLevel.class))
            DisplayLevel.byKey.put(option.key, option);
    }

    // instance variables
    public final String key;

    DisplayLevel(String key) {
        // constructor
        this.key = key;
    }

}
