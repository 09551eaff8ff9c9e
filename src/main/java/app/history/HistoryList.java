package app.history;

import java.util.ArrayList;

/**
 * Raw list of HistoryEntry items that HistoryParser appends to and then trims down to limit.
 */
public final class HistoryList extends ArrayList {
	
	public boolean pendingChange;

	// maximum number of entries kept
	public int limit = Integer.MAX_VALUE;

	public static final int DEFAULT_INDEX = 0;

}
