/*
 * Wraps one SettingsList in a final field. Variant 1 and every other variant get a new empty list.
 */
package app.captions;

public final class SettingsHolder
{
    public final SettingsList entries;

    public SettingsHolder (int variant)
    {
        switch (variant) {
            case 1:
                entries = new SettingsList();
                return;
            default:
                entries = new SettingsList();
                return;
        }
    }
}
