/*
 * Mutable holder that pairs a name and a description with an integer position.
 */
package app.reader2;

final public class NamedPosition {

    public String name;
    public String description;
    public int position;
}
