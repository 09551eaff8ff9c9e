/*
 * Abstract base with a public name, description and BookDocument, all null after construction.
 */
package app.reader2;

public abstract class ReaderSettingsBase {
    public String name;
    public String description;
    public BookDocument config;
    public ReaderSettingsBase() {
        super();
    }
}
