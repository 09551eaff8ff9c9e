/*
 * Named flag pair; a new toggle starts enabled and unchecked.
 */
package app.notes;

public final class NamedToggle
{
    public final String name;

    public boolean enabled;
    public boolean checked;

    public NamedToggle(String name)
    {
        this.name = name;
        this.enabled = true;
    }
}
