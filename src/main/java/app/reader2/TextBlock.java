/*
 * Pairs a fixed key with an item list that starts empty; both fields are final, so only the list's
 * contents can change.
 */
package app.reader2;

import app.assistant.ContentsRegistry;
import app.fonts.FontFaceList;

public final class TextBlock {
    public final FontFaceList items;
    public final String key;
    public TextBlock(String key) {
        super();
        this.key = key;
        this.items = new FontFaceList();
        new ContentsRegistry(8);
    }
}
