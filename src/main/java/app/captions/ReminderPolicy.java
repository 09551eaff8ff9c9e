/*
 * Lists the reminder policies, keyed by hyphenated strings. BY_VALUE is filled once at class
 * initialization; it maps "after-days" to AFTER_DAYS and returns null for any other text.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum ReminderPolicy
{
    EVERY_TIME("every-time"),
    NEVER_AGAIN("never-again"),
    AFTER_DAYS("after-days");

    private ReminderPolicy( String value ) {
        this.value = value; }

    public static final HashMap<String,ReminderPolicy> BY_VALUE = new HashMap<String,ReminderPolicy>();
    public final String value;

    static {
        for ( ReminderPolicy s : EnumSet.allOf( ReminderPolicy.class ))
            BY_VALUE.put( s.value, s );
    }
}
