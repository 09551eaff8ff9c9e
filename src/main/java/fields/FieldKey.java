package fields;

/**
 * Names of the elements that carry a file name in the book collection XML (book-collection.xml).
 * The key is the element name that SettingsXmlHandler reads back.
 */
public enum FieldKey {
    FILENAME("filename");

    public final String key;

    FieldKey(String key) {
        this.key = key;
    }
}
