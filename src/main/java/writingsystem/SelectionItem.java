package writingsystem;

/**
 * One type of a writing system (CurrentSelection.types). Its value is the code written, joined by
 * "|", into the type attribute of the writing-system element of book-collection.xml.
 */
public final class SelectionItem {
    public final String value;

    public SelectionItem(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
