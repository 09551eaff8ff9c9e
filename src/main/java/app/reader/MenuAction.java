package app.reader;

/**
 * What a reader bar button does: the menu id it stands for, its icon and its title. A button that
 * is enabled but has no room on the bar is offered in the overflow menu with these.
 */
public final class MenuAction {
    public final int id;
    public final int iconId;
    public final String title;

    public MenuAction(int id, int iconId, String title) {
        this.id = id;
        this.iconId = iconId;
        this.title = title;
    }
}
