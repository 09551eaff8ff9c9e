/*
 * Lists the ways a note block can be displayed, each constant carrying the lowercase string
 * written into style settings; lookup maps that string back to its constant.
 */
package app.notes;

import java.util.EnumSet;
import java.util.HashMap;

public enum BlockDisplay
{
    DEFAULT("default"),
    COLLAPSIBLE("collapsible"),
    ALWAYS_OPEN("always-open");

    public final String value;

    private BlockDisplay(String value)
    {
        this.value = value;
    }

    /**
     * Keyed by value and case-sensitive, so get("collapsible") finds COLLAPSIBLE while
     * get("Collapsible") returns null.
     */
    public static final HashMap<String, BlockDisplay> lookup;
    static
    {
        lookup = new HashMap<String, BlockDisplay>();
        EnumSet<BlockDisplay> set = EnumSet.allOf(BlockDisplay.class);

        for (BlockDisplay entry : set)
            lookup.put(entry.value, entry);
    }

}
