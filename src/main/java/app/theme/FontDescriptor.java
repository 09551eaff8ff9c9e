/*
 * Plain mutable record of a font's path, family, names, style and weight.
 */
package app.theme;

public final class FontDescriptor {

    public String path;
    public String family;
    public String fullName;
    public String fileName;
    public String style;
    public String weight;
}
