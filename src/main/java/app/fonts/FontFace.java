/*
 * Holds one font face's naming fields on top of a StyleBuffer and derives a display name from the
 * full name, storing it for later calls.
 */
package app.fonts;

import app.css.StyleBuffer;
import app.util3.StringUtils;

public final class FontFace extends StyleBuffer {
    public String displayName;

    public String family;
    public String fullName;

    public String fileName;
    public String styleName;

    public FontFace(int type) {
        super(type);
    }

    // Derives a display name from the full name by dropping style words and any bracketed suffix.
    public final String getDisplayName() {
        // The result is stored in displayName, so it is computed only while that field is blank; a
        // non-blank value, whether derived earlier or set directly, is returned unchanged.
        if (StringUtils.isBlank(displayName)) {
            String name = fullName;
            if (name == null) {
                name = "";
            }

            displayName = name;
            // The replacements are case-sensitive and hit the word anywhere, so "Boldface" also
            // loses "Bold".
            displayName = displayName.replace("Bold", "");
            displayName = displayName.replace("Italic", "");
            displayName = displayName.replace("Regular", "");

            int bracketPos = displayName.indexOf('(');
            // The test is greater than zero, so a bracket at index 0 is left in place and the name
            // is not cut.
            if (bracketPos > 0) {
                displayName = StringUtils.truncate(bracketPos, displayName);
            }

            displayName = displayName.trim();
        }

        return displayName;
    }
}
