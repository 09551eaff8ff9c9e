/*
 * Holds a named section with a flag; ItemList.findSection matches the name ignoring case.
 */
package app.plan;

public final class Section2 {
	public String name;
	public boolean flagged;
}
