package app.assistant;

import java.util.ArrayList;
import java.util.List;

import app.reader2.ContentGroup;
import app.reader2.NamedPosition;
import app.settings2.PanelEntry;
import app.settings2.PanelType;
import app.util3.StringUtils;
import search.Label;

/**
 * A list whose kind says what it holds (0 reference filters, 1 downloads, 4 pane items, 5 tabs,
 * 7 content groups, 9 song lines, 11 references or selected verse labels...).
 */
public final class ContentsRegistry extends ArrayList {
    public final int kind;

    public ContentsRegistry(int kind) {
        this.kind = kind;
    }

    /** Replaces the items with those of other (none when other is null). */
    public final void setAll(ContentsRegistry other) {
        clear();
        if (other != null) addAll(other);
    }

    /**
     * Adds every item of items, in order; a null list adds nothing. Kind 9 reads song index lines
     * of the form "number TAB title" (e.g. "12\tBe Still") into NamedPositions; lines without a
     * tab are skipped.
     */
    public final void register(List items) {
        if (items == null) return;
        if (kind != 9) {
            addAll(items);
            return;
        }
        for (Object item : items) {
            String line = (String) item;
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            NamedPosition song = new NamedPosition();
            song.position = StringUtils.parseIntSafe(line.substring(0, tab).trim());
            song.name = line.substring(tab + 1).trim();
            super.add(song);
        }
    }

    public final void addScreen(Object screen) {
        add(screen);
    }

    /** Kind 11: adds a verse label with the given key. */
    public final boolean add(String key) {
        return super.add(new Label(key));
    }

    /** Kind 4: adds a pane's collection, shown in the main panel. */
    public final void addItem(String collectionId) {
        addEntry(PanelType.MAIN, collectionId);
    }

    /** Kind 4: adds a pane's collection shown in the given panel. */
    public final void addEntry(PanelType panel, String collectionId) {
        PanelEntry entry = new PanelEntry();
        entry.panel = panel;
        entry.name = collectionId;
        super.add(entry);
    }

    /** Kind 7: the first group holding a document with this page label (any case), or null. */
    public final ContentGroup findGroup(String pageLabel) {
        if (pageLabel == null) {
            return null;
        }
        String key = pageLabel.toUpperCase();
        for (Object item : this) {
            ContentGroup group = (ContentGroup) item;
            if (group.byName.containsKey(key)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Kind 5 (book tab definitions, ReaderSettings.bookLayout): the tab whose title is the key,
     * ignoring case; null when none is.
     */
    public final app.settings2.ContentTab findByKey(String key) {
        if (key == null) {
            return null;
        }
        for (Object item : this) {
            if (item instanceof app.settings2.ContentTab) {
                app.settings2.ContentTab tab = (app.settings2.ContentTab) item;
                if (key.equalsIgnoreCase(tab.title)) {
                    return tab;
                }
            }
        }
        return null;
    }
}
