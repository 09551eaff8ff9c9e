/*
 * Maps font scopes to the strings "all", "selected" and "book-collection" and back through
 * byValue; any other string returns null from byValue.get.
 */
package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;

public enum FontScope {
    ALL_FONTS("all"),
    SELECTED_FONTS("selected"),
    BOOK_COLLECTION_FONTS("book-collection");

    public final String value;

    FontScope(String value) {
        this.value = value;
    }

    public static final HashMap<String, FontScope> byValue = new HashMap<>();

    static {
        for (FontScope e : EnumSet.allOf(FontScope.class)) {
            byValue.put(e.value, e);
        }
    }
}
