/*
 * Plain mutable holder for four public text fields: label, hint, color and icon.
 */
package app.captions;

public final class AccountRecord
{
    public String label;
    public String hint;
    public String color;
    public String icon;
}
