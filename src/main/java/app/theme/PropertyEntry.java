/*
 * Holds one key/value pair and upper-cases any value that starts with "#", so "#ff9800" is stored
 * as "#FF9800". A null value throws at construction.
 */
package app.theme;

public final class PropertyEntry {
    public final String key;
    public String value;

    public PropertyEntry(String key, String value) {
        this.key = key;
        if (value.startsWith("#")) {
            this.value = value.toUpperCase();
        } else {
            this.value = value;
        }
    }

    /**
     * Equal only to another PropertyEntry whose key and value both match exactly; case still
     * matters, except that "#" values were already upper-cased.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean matches = false;

        if (obj instanceof PropertyEntry) {
            PropertyEntry entry = (PropertyEntry)obj;
            if (entry.key.equals(key) && entry.value.equals(value)) {
                matches = true;
            }
        }

        return matches;
    }
}
