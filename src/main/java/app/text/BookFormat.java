package app.text;

/**
 * Layout of a chapter's timing data, which decides how ScriptureParser labels the segments it
 * splits a verse into.
 */
public enum BookFormat {
    TAB,
    AENEAS
}
