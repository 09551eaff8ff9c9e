/*
 * One schedule row pairing a running day number with an optional section and date.
 */
package app.plan;

import java.util.Date;

public final class ScheduleEntry
{
    public Section section;
    public Date date;
    public int day;
}
