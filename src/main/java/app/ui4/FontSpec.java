/*
 * Holds a font name together with an integer size.
 */
package app.ui4;

public final class FontSpec {
    public final String name;
    public final int size;

    public FontSpec(String str, int i) {
        this.name = str;
        this.size = i;
    }
}
