package app.popup;

/**
 * Single-method callback for a chosen LabelInfo, so a lambda can implement it.
 */
public interface SelectionListener {
    void onSelect(LabelInfo item);
}
