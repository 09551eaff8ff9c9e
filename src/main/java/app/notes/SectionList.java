/*
 * List of Note sections with its own style settings, created on first use. Unlike a single Note,
 * whose block display defaults to "default", these default to "collapsible".
 */
package app.notes;

import app.captions.SettingsList;
import app.util3.StringUtils;

import java.util.ArrayList;

public final class SectionList extends ArrayList
{
    public SettingsList styles;

    public SettingsList getStyles()
    {
        if (this.styles == null)
        {
            this.styles = new SettingsList();

            BlockDisplay display = BlockDisplay.COLLAPSIBLE;
            this.getStyles().putValue("block-display", display.value);
        }

        return this.styles;
    }

    /**
     * Returns the first note whose non-blank id equals id exactly, skipping notes whose id is null
     * or blank, and returns null when none match. Every element must be a Note, or the cast
     * throws.
     */
    public Note findSection(String id)
    {
        for (Object entry : this)
        {
            Note current = (Note) entry;

            if (StringUtils.isNotBlank(current.id))
            {
                if (current.id.equals(id))
                    return current;
            }
        }

        return null;
    }

}
