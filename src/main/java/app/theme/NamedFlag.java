/*
 * Plain record of a named flag with active and required booleans.
 */
package app.theme;

public final class NamedFlag {
    public boolean active;
    public boolean required;
    public String name;
}
