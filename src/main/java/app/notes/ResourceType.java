/*
 * Lists the categories a resource can have, each with the exact string used in the BibleResources
 * table; lookup maps that string back, case-sensitively, so "studynotes" finds nothing.
 */
package app.notes;

import java.util.EnumSet;
import java.util.HashMap;

public enum ResourceType
{
    CUSTOM("Custom"),
    DICTIONARY("Dictionary"),
    GUIDE("Guide"),
    IMAGES("Images"),
    STUDY_NOTES("StudyNotes"),
    VIDEOS("Videos");

    public final String value;

    private ResourceType(String value)
    {
        this.value = value;
    }

    public static final HashMap<String, ResourceType> lookup;
    static
    {
        lookup = new HashMap<String, ResourceType>();
        EnumSet<ResourceType> set = EnumSet.allOf(ResourceType.class);

        for (ResourceType entry : set)
            lookup.put(entry.value, entry);
    }

}
