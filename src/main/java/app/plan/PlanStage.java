/*
 * Names the setup stages of a plan, each with a string key; byKey maps keys back to constants and
 * yields null for unknown keys.
 */
package app.plan;

import java.util.EnumSet;
import java.util.HashMap;

public enum PlanStage {

	START						("start"),
	DATES						("dates"),
	REMINDERS					("reminders"),
	;

	public static final HashMap<String, PlanStage>
			byKey = new HashMap<>();

	static
	{
		for (PlanStage s : EnumSet.allOf(PlanStage.class))
			byKey.put(s.key, s);
	}


	public final String key;


	PlanStage(String key) {
		this.key = key;
	}
}
