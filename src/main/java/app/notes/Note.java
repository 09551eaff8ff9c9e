/*
 * Holds one note's data with two values that are filled on first use and then cached. getStyles
 * creates style settings seeded with the default block display and reference title display.
 * getResourceType finds resourceName in the BibleResources table and stores the matching type in
 * the type field.
 */
package app.notes;

import app.captions.SettingsList;
import app.css.Stylesheet;

public final class Note
{
    public ResourceType type;

    public String id;
    public Stylesheet settings;
    public SettingsList styles;
    public String title;
    public String resourceName;

    public final SettingsList getStyles()
    {
        if (this.styles == null)
        {
            this.styles = new SettingsList();

            BlockDisplay display = BlockDisplay.DEFAULT;
            // Goes back through getStyles, which now returns the list just created because styles
            // is no longer null.
            this.getStyles().putValue("block-display", display.value);

            TitleDisplay title = TitleDisplay.REFERENCE;
            this.getStyles().putValue("title-display", title.value);
        }

        return this.styles;
    }

    public final ResourceType getResourceType()
    {
        if (this.type == null)
        {
            String name = this.resourceName;
            String[] row = null;

            for (String[] entry : BibleResources.rows)
            {
                if (entry[0].equalsIgnoreCase(name))
                {
                    row = entry;
                    break;
                }
            }

            // A matched row with at least four columns supplies its type name, while an unknown
            // resourceName gives CUSTOM. For example, "tyndalestudynotes" matches
            // case-insensitively and yields STUDY_NOTES.
            String typeName = (row != null) && (3 < row.length)
                ? row[3]
                : null;
            // If a type name is not found in lookup, type stays null and is worked out again on
            // the next call.
            this.type = typeName != null
                ? ResourceType.lookup.get(typeName)
                : ResourceType.CUSTOM;
        }

        return this.type;
    }

}
