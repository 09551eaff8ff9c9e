/*
 * An ArrayList of panes with an extra PaneMode field. getPane scans in list order and returns the
 * first pane whose mode is the same object, or null when none matches. equals needs a PaneList of
 * equal size whose panes match pairwise in order; the list's own book field is not compared.
 */
package app.settings2;

import app.html.PaneMode;

import java.util.ArrayList;

public final class PaneList extends ArrayList<Pane> {
    public PaneMode book;

    public Pane getPane(PaneMode book) {
        for (Pane p : this) {
            if (p.book == book) {
                return p;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof PaneList) {
            PaneList pl = (PaneList) o;
            result = (pl.size() == size());
            if (result) {
                for (int ii = 0; ii < size(); ii++) {
                    Pane p1 = get(ii);
                    Pane p2 = pl.get(ii);
                    result = p1.equals(p2);
                    if (!result) {
                        break;
                    }
                }
            }
        }
        return result;
    }
}
