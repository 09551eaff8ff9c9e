/*
 * Defines three quiz access modes, each tied to a settings string, and fills a static map from
 * string to constant once the enum class loads.
 */
package app.quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

/** Access mode of a quiz, looked up by its settings value. */
public enum AccessType {
    DEFAULT("default"), AFTER("after"), CODE("code"),;
    public final String value;
    AccessType(String valueString) {value = valueString;}
    public static final HashMap byValue;
    static {
        byValue = new HashMap();
        Iterator it = EnumSet.allOf(AccessType.class).iterator();
        while (it.hasNext()) {
            AccessType item = (AccessType) it.next();
            // HashMap lookups of any other string return null.
            byValue.put(item.value, item);
        }
    }
}
