/*
 * Immutable pair of a text label and an enabled flag.
 */
package app.network;

public final class StatusEntry {
    public final String label;
    public final boolean enabled;

    public StatusEntry(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }
}
