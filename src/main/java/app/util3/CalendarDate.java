/*
 * Holds a mutable year, month and day, and builds one from the current system clock.
 */
package app.util3;

import java.util.Calendar;

// A year/month/day date. month is 1-based.
public final class CalendarDate
{
	public int year;
	public int month;
	public int day;
	
	public static CalendarDate today()
	{
		Calendar cal = Calendar.getInstance();
		
		CalendarDate d = new CalendarDate();
		d.year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts January as 0, so one is added.
		d.month = cal.get(Calendar.MONTH) + 1;
		d.day = cal.get(Calendar.DAY_OF_MONTH);
		
		return d;
	}

}
