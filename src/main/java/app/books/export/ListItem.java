package app.books.export;

/**
 * One row of the language or Bible picker: the title, the line under it, and the Language or
 * BibleMetadata it stands for.
 */
public final class ListItem {
    public final String title;
    public final String subtitle;
    public final Object value;

    public ListItem(String title, String subtitle, Object value) {
        this.title = title;
        this.subtitle = subtitle;
        this.value = value;
    }
}
