package app.popup;

/** Data holder for popup content. */
public final class LabelInfo {
    /**
     * All fields start null and are filled in by the caller.
     */
    public String label;
    public String detail;
    public String hint;
}
