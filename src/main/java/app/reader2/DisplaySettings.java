/*
 * A concrete ReaderSettingsBase that adds no members of its own.
 */
package app.reader2;

public final class DisplaySettings extends ReaderSettingsBase {
}
