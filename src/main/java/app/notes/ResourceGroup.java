/*
 * Holds a named group of resource entries in a list that is created on first use and named
 * "Resource". parseResources replaces the list's contents with one entry per line of text.
 */
package app.notes;

import app.fonts.FontFaceList;
import app.reader2.ContentEntry;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

import java.util.List;

public final class ResourceGroup
{
    public FontFaceList resourceList;
    public String name;
    public ScriptureReference source;

    public final FontFaceList getResourceList()
    {
        if (this.resourceList == null)
        {
            this.resourceList = new FontFaceList();
            this.resourceList.name = "Resource";
        }

        return this.resourceList;
    }

    public final void parseResources(String text)
    {
        // Clearing first means each call replaces the entries rather than appending to them.
        getResourceList().clear();
        List<String> lines = (List<String>) StringUtils.splitLines(text);

        for (String line : lines)
        {
            ContentEntry entry;

            entry = new ContentEntry();
            // Splits at the first space only: "note Some text" gives type "note" and content "Some
            // text". A line with no space, including an empty one, becomes the type and gets empty
            // content.
            String[] parts = line.split(" ", 2);
            entry.type = parts[0];

            text = parts.length > 1
                ? parts[1]
                : "";
            entry.content = text;

            this.getResourceList().add(entry);
        }
    }

}
