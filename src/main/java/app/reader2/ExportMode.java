package app.reader2;

import java.util.EnumSet;
import java.util.HashMap;

public enum ExportMode {
    NONE("none"),
    SINGLE_FILE("single-file"),
    FILE_PER_PAGE("file-per-page"),
    FILE_PER_PHRASE("file-per-phrase");

    /**
     * Maps each key, such as "file-per-page", to its constant. Filled once when the class loads;
     * an unknown key gets null.
     */
    public final static HashMap byKey = new HashMap();

    static {
        // iterate the list of "ExportMode" objects and provide a key/value pair for each
        for (ExportMode option : EnumSet.allOf(ExportMode.class))
            ExportMode.byKey.put(option.key, option);
    }

    public final String key;

    ExportMode(String key) {
        this.key = key;
    }

}
