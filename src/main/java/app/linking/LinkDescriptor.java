/*
 * Holds one link's key, value and link type as plain mutable fields.
 */
package app.linking;

public final class LinkDescriptor {
    public String key;
    public String value;
    public LinkType type;
}
