package app.assistant;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose kind says what it holds (0 reference filters, 1 downloads, 4 pane items, 5 tabs,
 * 9 song lines, 11 references...).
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

    /** Adds every item of items, in order; a null list adds nothing. */
    public final void register(List items) {
        if (items != null) addAll(items);
    }

    public final void addScreen(Object screen) {
        add(screen);
    }
}
