package app.reader2;

/**
 * The form a section's text is held in. HtmlRenderer.renderPage asks it whether the page is
 * written as plain text (images without a title are then not wrapped in a span).
 */
public enum SectionFormat {
    HTML,
    PLAIN_TEXT;

    public final boolean isPlainText() {
        return this == PLAIN_TEXT;
    }
}
