package app.css;

/**
 * One css declaration, "name: value". Declarations and StyleBuffer create it and set both fields.
 */
public final class Declaration {
    public String name;

    public String value;
}
