package fields;

/**
 * One entry of the settings list: label is its category, hint its title, title its summary and
 * placeholder the preference key it is stored under. A LIST field offers optionValues (display
 * keys) paired by index with optionKeys (stored values); selectedKey is the chosen stored value
 * ("true"/"false" for a checkbox) and value the default.
 */
public final class FormField {
    public FieldType type;
    public String label;
    public String hint;
    public String title;
    public String placeholder;
    public String value;
    public String selectedKey;
    public String[] optionKeys;
    public String[] optionValues;

    public final void setChecked(boolean checked) {
        this.selectedKey = Boolean.toString(checked);
    }

    /** The display key paired with selectedKey; null when nothing matches. */
    public final String getSelectedLabel() {
        if (optionKeys == null || optionValues == null || selectedKey == null) return null;
        for (int i = 0; i < optionKeys.length && i < optionValues.length; i++) {
            if (selectedKey.equals(optionKeys[i])) return optionValues[i];
        }
        return null;
    }
}
