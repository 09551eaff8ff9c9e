/*
 * Kinds of settings entry a FormField can be, held in its type field.
 */
package fields;

public enum FieldType {
    /**
     * A LIST pairs optionKeys with optionValues by index; setChecked stores "true" or "false" in
     * selectedKey.
     */
    LIST, CHECKBOX, TIME, RESIZE_KEYBOARD
}
