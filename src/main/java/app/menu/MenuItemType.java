/*
 * Names the kinds of menu item, each with a string key, and fills byKey once when the class loads
 * so a key read from data finds its kind.
 */
package app.menu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

public enum MenuItemType {
    DEFAULT      ("default"),
    ABOUT        ("about"),
    APP_RATING   ("app-rating"),
    BOOK         ("book"),
    CHAT         ("chat"),
    CONTENTS     ("contents"),
    DOCUMENT     ("document"),
    FACEBOOK     ("facebook"),
    FEED         ("feed"),
    IMAGE        ("image"),
    PHONE        ("phone"),
    PLANS        ("plans"),
    EMAIL        ("email"),
    SEARCH       ("search"),
    SETTINGS     ("settings"),
    TELEGRAM     ("telegram"),
    WEBSITE      ("website"),
    WHATSAPP     ("whatsapp");

    /**
     * An unrecognised key gets null from get; DEFAULT is not substituted here, so callers must
     * handle the null.
     */
    public static final HashMap<String, MenuItemType> byKey = new HashMap<String, MenuItemType>();
    
    static {
        Set<MenuItemType> set = EnumSet.allOf(MenuItemType.class);
        
        // Each key is distinct, so no entry overwrites another.
        for (MenuItemType value : set) {
            byKey.put(value.key, value);
        }
    }

    public final String key;

    MenuItemType(String key) {
        this.key = key;
    }
}
