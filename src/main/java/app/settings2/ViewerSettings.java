/*
 * Mutable display settings for one viewer, starting disabled and left-to-right, at text size 20
 * with a maximum of 120, with empty prefix and suffix.
 */
package app.settings2;

import app.captions.TextDirection;
import app.css.Stylesheet;
import app.util3.ScriptType;

public final class ViewerSettings {
    public boolean enabled = false;
    public String title;

    public TextDirection direction = TextDirection.LEFT_TO_RIGHT;

    public int textSize = 20;
    public int maxTextSize = 120;
    public ScriptType fontFamily = ScriptType.DEFAULT;
    public VerseMarkerStyle verseMarker = VerseMarkerStyle.DEFAULT;
    public String prefix = "";
    public String suffix = "";

    public Stylesheet fontSettings = new Stylesheet();


    /**
     * True only for RIGHT_TO_LEFT; any other direction, null included, reads as left-to-right.
     */
    public boolean isRightToLeft() {
        return direction == TextDirection.RIGHT_TO_LEFT;
    }

    /**
     * fontSettings is public and can be set to null, so a new Stylesheet is created on demand and
     * null is never returned.
     */
    public Stylesheet getFontSettings() {
        if (fontSettings == null)
        {
            fontSettings = new Stylesheet();
        }
        return fontSettings;
    }
}
