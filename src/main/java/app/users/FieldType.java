package app.users;

/**
 * The kind of a field of the add-user form. The first five are input fields, written with their
 * inputType as the html input type; DROPDOWN_LIST is a select list and CHECKBOX a check box.
 */
public enum FieldType {
    TEXT("text"),
    NUMBER("number"),
    EMAIL("email"),
    PHONE("tel"),
    DATE("date"),
    DROPDOWN_LIST("select"),
    CHECKBOX("checkbox");

    public final String inputType;

    FieldType(String inputType) {
        this.inputType = inputType;
    }
}
