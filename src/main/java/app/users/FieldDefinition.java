package app.users;

import app.annotations.AnnotationList;
import app.captions.TranslationList;

/**
 * A field of the add-user form as the configuration defines it. options holds the FieldOptions of
 * a dropdown list; selectedValue preselects one when the list has no placeholder.
 */
public final class FieldDefinition {
    public String id;
    public FieldType type;
    public TranslationList label;
    public TranslationList description;
    public TranslationList placeholder;
    public boolean hasPlaceholder;
    public boolean required;
    public AnnotationList options;
    public String selectedValue;
}
