package app.users;

/** One detail of a user: the field id and the value entered. */
public final class UserField {
    public String key;
    public String value;
}
