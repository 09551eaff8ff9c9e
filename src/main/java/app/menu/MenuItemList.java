/*
 * An untyped list of menu items with an enabled flag that starts true.
 */
package app.menu;

import java.util.ArrayList;

public final class MenuItemList extends ArrayList {
    public boolean enabled = true;
}
