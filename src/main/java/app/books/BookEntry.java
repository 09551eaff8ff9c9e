package app.books;

/** A document of the app (a PDF in the assets): its file name and the title shown for it. */
public final class BookEntry {
    public String fileName;
    public String name;
}
