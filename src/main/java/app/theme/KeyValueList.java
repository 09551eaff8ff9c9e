/*
 * Keeps an ordered list of key/value entries under a fixed name. put updates the first entry with
 * a matching key or appends a new one, and both lookups scan the list from the start.
 */
package app.theme;

import java.util.ArrayList;

import app.util3.StringUtils;

public final class KeyValueList {
    public final String name;
    public final ArrayList<PropertyEntry> entries;

    public KeyValueList(String name) {
        this.name = name;
        this.entries = new ArrayList<>();
    }

    // Returns the last non-blank value seen up to and including the entry with the given key.
    public final String getValue(String key) {
        String value = "";
        ArrayList<PropertyEntry> entries = this.entries;
        int i = 0;
        int size = entries.size();
        while (i < size) {
            PropertyEntry entry = entries.get(i);
            i++;
            PropertyEntry item = entry;

            // Blank values are skipped, so a blank entry inherits the last value seen before it.
            // With entries a="x", b="", c="y", getValue("b") gives "x". A missing key scans the
            // whole list, so getValue("z") gives "y"; an empty list gives "".
            if (StringUtils.isNotBlank(item.value)) {
                value = item.value;
            }

            if (item.key.equals(key)) break;
        }

        return value;
    }

    public final PropertyEntry findEntry(String key) {
        ArrayList<PropertyEntry> entries = this.entries;
        int i = 0;
        int size = entries.size();
        while (i < size) {
            PropertyEntry entry = entries.get(i);
            i++;
            PropertyEntry item = entry;

            if (item.key.equals(key)) return item;
        }

        return null;
    }

    public final void put(String key, String value) {
        PropertyEntry existingEntry = findEntry(key);
        if (existingEntry != null) {
            // Values starting with "#" are upper-cased here just as the PropertyEntry constructor
            // does for new entries, so updated and appended hex colors are stored in the same
            // case.
            if (value.startsWith("#")) {
                existingEntry.value = value.toUpperCase();
            } else {
                existingEntry.value = value;
            }
            return;
        }

        PropertyEntry entry = new PropertyEntry(key, value);
        this.entries.add(entry);
    }
}
