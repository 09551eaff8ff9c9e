/*
 * Plain mutable holder for a view's title, URL, ordering values and flags.
 */
package app.captions;

public final class ViewConfig
{
    public String   title;
    public String   url;
    public int      priority;
    public int      sortOrder;
    public boolean  enabled;
    public boolean  visible;
}
