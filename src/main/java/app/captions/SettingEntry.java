/*
 * Mutable key/value pair, the element type kept in SettingsList.
 */
package app.captions;

public final class SettingEntry
{
    public String key;
    public String value;
}
