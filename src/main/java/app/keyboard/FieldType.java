/*
 * Lists the keyboard field kinds, each tied to a text label, and fills byLabel once at class load
 * so a label maps back to its kind; an unknown label gets null from the map.
 */
package app.keyboard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

public enum FieldType {
    KEYBOARD_NAME ("keyboard-name"),
    LANGUAGE_NAME ("language-name"),
    CUSTOM_TEXT   ("custom"),
    BLANK         ("blank");

    public static final HashMap<String, FieldType> byLabel = new HashMap<String, FieldType>();
    
    static {
        Set<FieldType> set = EnumSet.allOf(FieldType.class);        
        for (FieldType item : set) {
            byLabel.put(item.label, item);
        }
    }

    public final String label;

    private FieldType(String label) {
        this.label = label;
    }
}
