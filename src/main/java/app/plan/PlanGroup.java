/*
 * Names a group of plan items whose list uses mode 0, so clear() only empties it.
 */
package app.plan;

import app.pool.TypedDispatcher;

public final class PlanGroup {
	public TypedDispatcher extra;
	public String name;
	public final ItemList items;

	public PlanGroup() {
		this.items = new ItemList(0);
	}
}
