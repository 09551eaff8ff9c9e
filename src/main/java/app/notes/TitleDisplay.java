/*
 * Lists the ways a note's title can be shown, each with the lowercase string stored in style
 * settings; Note.getStyles stores REFERENCE's value by default, and lookup maps the string back to
 * its constant.
 */
package app.notes;

import java.util.EnumSet;
import java.util.HashMap;

public enum TitleDisplay
{
    REFERENCE("reference"),
    COLLECTION_TITLE("collection-title"),
    CUSTOM("custom");

    public final String value;

    private TitleDisplay(String value)
    {
        this.value = value;
    }

    public static final HashMap<String, TitleDisplay> lookup;
    static
    {
        lookup = new HashMap<String, TitleDisplay>();
        EnumSet<TitleDisplay> set = EnumSet.allOf(TitleDisplay.class);

        for (TitleDisplay entry : set)
            lookup.put(entry.value, entry);
    }

}
