/*
 * An ordered list of SettingEntry key/value pairs, backed by a raw ArrayList, with a HashMap index
 * by key. addEntry appends and indexes each entry. find checks the index first, then scans the
 * list, so entries added with plain add are still found. Typed getters and setters read and write
 * the stored strings through find, and add a new entry when the key is absent.
 */
package app.captions;

import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("all")
public final class SettingsList extends ArrayList
{
    public SettingsList () {
        this.byKey = new HashMap<>();
    }

    /**
     * Does not check for duplicates. A repeated key appends a second entry, and the index then
     * points at the newest one.
     */
    public SettingEntry addEntry (String key, String value)
    {
        SettingEntry entry = new SettingEntry();

        entry.key = key;
        entry.value = value;

        add (entry);

        byKey.put (key, entry);
        return entry;
    }

    /**
     * Updates the value of the entry find returns, or appends a new entry when there is none.
     */
    public SettingEntry putValue (String key, String value)
    {
        SettingEntry entry = find (key);

        if (entry == null) {
            return addEntry (key, value);
        }

        entry.value = value;
        return entry;
    }

    public void putBoolean (String key, boolean value)
    {
        putValue (key, StringUtils.booleanToString (value));
    }

    public boolean hasKey (String key)
    {
        return find (key) != null;
    }

    /**
     * A null key misses in the map, and if the list is not empty, key.equals then throws
     * NullPointerException.
     */
    public SettingEntry find (String key)
    {
        SettingEntry entry = byKey.get (key);

        if (entry == null) {
            for (SettingEntry e: (List<SettingEntry>) this) {
                if (key.equals (e.key)) {
                    entry = e;
                    break;
                }
            }
        }

        return entry;
    }

    /**
     * Order is ignored: [a=1, b=2] equals [b=2, a=1]. Sizes must match, and each left entry's
     * value must equal the value the right side finds for its key.
     */
    @Override
    public boolean equals (Object obj)
    {
        if (obj instanceof SettingsList) {
            SettingsList rhs = (SettingsList) obj;
            boolean result = rhs.size() == this.size();

            if (result) {
                for (SettingEntry lhsEntry: (List<SettingEntry>) this) {
                    SettingEntry rhsEntry = rhs.find (lhsEntry.key);
                    if (rhsEntry == null || !lhsEntry.value.equals (rhsEntry.value))
                        result = false;
                }
            }

            return result;
        }
        else {
            return false;
        }
    }

    /**
     * Only "true" in any case, or exactly "1", "on" or "yes", count as true. "YES" or a missing
     * key gives false.
     */
    public boolean getBoolean (String key) {
        SettingEntry entry = find (key);
        return (entry != null) && (entry.value.equalsIgnoreCase ("true") || entry.value.equals ("1") ||
                entry.value.equals ("on") || entry.value.equals ("yes"));
    }

    /**
     * Returns 0 when the key is missing, blank or not a float.
     */
    public float getAudioSpeed ()
    {
        SettingEntry entry = find ("audio-speed");
        float result = 0;

        if (entry != null && StringUtils.isNotBlank (entry.value)) {
            try {
                result = Float.parseFloat (entry.value);
            }
            catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    /**
     * The default applies only when the key is absent. A present value goes through parseIntSafe.
     */
    public int getIntOr (int dflt, String key)
    {
        SettingEntry entry = find (key);
        return (entry != null) ? StringUtils.parseIntSafe (entry.value) : dflt;
    }

    public int getInt (String key)
    {
        SettingEntry entry = find (key);
        return (entry != null) ? StringUtils.parseIntSafe (entry.value) : 0;
    }

    public String getString (String key, String defaultValue)
    {
        SettingEntry entry = find (key);
        return (entry != null) ? entry.value : defaultValue;
    }

    /**
     * Writes "true" or "false" directly, while putBoolean goes through
     * StringUtils.booleanToString.
     */
    public void setBoolean (String key, boolean value)
    {
        SettingEntry entry = find (key);

        if (entry != null)
            entry.value = value ? "true" : "false";
        else
            addEntry (key, value ? "true" : "false");
    }

    /**
     * Takes the value before the key, the reverse of the other setters.
     */
    public void setInt (int value, String key)
    {
        SettingEntry entry = find (key);

        if (entry != null)
            entry.value = Integer.toString (value);
        else
            addEntry (key, Integer.toString (value));
    }

    /**
     * Holds only entries added through addEntry or putValue; plain add bypasses it.
     */
    public HashMap<String,SettingEntry> byKey;
}
