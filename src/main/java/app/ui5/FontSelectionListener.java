/*
 * Receives the family name of the font row that was clicked in FontListAdapter.
 */
package app.ui5;

public interface FontSelectionListener {
    void onFontSelected(String fontName);
}
