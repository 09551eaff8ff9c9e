/*
 * Names plan states, each with a string key. The static block fills byKey after all constants
 * exist, so byKey.get(key) returns the matching status, or null for an unknown key.
 */
package app.plan;

import java.util.EnumSet;
import java.util.HashMap;

public enum PlanStatus {

    AVAILABLE           ("available"),
    STARTED             ("started"),
    COMPLETED           ("completed"),
    STOPPED             ("stopped"),
    ;


    public static final HashMap<String, PlanStatus>
            byKey = new HashMap<>();

    static
    {
        for (PlanStatus s : EnumSet.allOf(PlanStatus.class))
            byKey.put(s.key, s);
    }


    public final String key;


    PlanStatus(String key) {
        this.key = key;
    }
}
