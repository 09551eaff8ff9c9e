/*
 * Holds one history item: a scripture reference and an optional date.
 */
package app.history;

import java.util.Date;

import app.reader2.ScriptureReference;

public final class HistoryEntry {
	
	public Date date;
	
	public ScriptureReference ref;

}
