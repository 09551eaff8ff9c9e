package app.markup;

import app.reader2.DisplayLevel;
import app.reader2.ReaderSession;
import app.text.BookFormat;

/**
 * Used in three shapes: an attribute {name, value} in an AttributeList; an accent pair {from, to}
 * of SearchTask (segment from is read as to); and the settings ScriptureParser splits text with.
 */
public final class MarkupAttribute {
    public String name;
    public String value;

    public String from;
    public String to;

    public String separatorSpec;
    public ReaderSession session;
    public boolean inline;
    public boolean sectionHeadings;
    public BookFormat format;
    public DisplayLevel level;
}
