/*
 * Holds one pane's PaneMode, visibility flag, panel entries and settings. equals compares the mode
 * by identity, then the entry count, then each entry in order, then settings, stopping at the
 * first mismatch; visible plays no part.
 */
package app.settings2;

import app.assistant.ContentsRegistry;
import app.captions.SettingsList;
import app.html.PaneMode;

public final class Pane {
    public PaneMode book;
    public boolean visible;
    public ContentsRegistry items;
    public SettingsList settings;

    public Pane(PaneMode book) {
        visible = true;
        this.book = book;
        items = new ContentsRegistry(4);
        settings = new SettingsList();
    }

    /**
     * Leaves every field at its default, so items and settings are null and equals cannot run
     * until both are set.
     */
    public Pane() {}

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Pane) {
            Pane p = (Pane) o;
            // Book.
            result = (book == p.book);

            // Panels.
            if (result) {
                result = (items.size() == p.items.size());
                if (result) {
                    for (int ii = 0; ii < items.size(); ii++) {
                        // The cast requires every item to be a PanelEntry; an item of any other
                        // type throws ClassCastException.
                        PanelEntry pe = (PanelEntry) items.get(ii);
                        result = pe.equals(p.items.get(ii));
                        if (!result) {
                            break;
                        }
                    }
                }
            }

            // Settings.
            if (result) {
                result = settings.equals(p.settings);
            }
        }
        return result;
    }
}
