/*
 * Enumerates link kinds, each with a string value, and fills a static map from value back to kind
 * when the class loads. Looking up an unknown value gives null.
 */
package app.linking;

import java.util.EnumSet;
import java.util.HashMap;

public enum LinkType {
    NONE("none"),
    CUSTOM_URI("custom"),
    URL("url"),
    BRANCH_LINK_DOMAIN("branch-link");

    public final String value;

    LinkType(String value) {
        this.value = value;
    }

    public static final HashMap<String, LinkType> typesByValue = new HashMap<>();
    static {
        for (LinkType type : EnumSet.allOf(LinkType.class)) {
            typesByValue.put(type.value, type);
        }
    }
}
