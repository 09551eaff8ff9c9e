package app.popup;

/**
 * Single-method callback for a chosen ListItem, so a lambda can implement it.
 */
public interface SelectionListener {
    void onSelect(ListItem item);
}
