/*
 * Raw ArrayList of Items whose equality is order-sensitive: same size and Item.equals at each
 * position. Elements must be Items, or the cast throws.
 */
package app.feed2;

import java.util.ArrayList;

public final class ItemList extends ArrayList {
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ItemList) {
            ItemList itemList = (ItemList) obj;
            if (itemList.size() == size()) {
                for (int i = 0; i < size(); i++) {
                    if (!((Item) itemList.get(i)).equals((Item) get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
