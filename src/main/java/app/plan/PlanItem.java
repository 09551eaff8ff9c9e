/*
 * Holds one plan entry: its kind, an optional scripture reference, lazily created text
 * translations, an attachment and a done flag. Headings always count as completed, whatever done
 * says.
 */
package app.plan;

import app.captions.TranslationList;
import app.fonts.FontFaceList;
import app.reader2.ScriptureReference;

public final class PlanItem {

    public ItemType type;
    public ScriptureReference reference;
    public TranslationList text;
    public FontFaceList attachment;
    public boolean done;

	public TranslationList getText() {
        if (text == null)
            text = new TranslationList();

        return text;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public boolean isCompleted() {
        return done || type == ItemType.HEADING;
    }
}
