/*
 * Reads the layout-direction integer from the session's feature flags once, at construction, and
 * keeps both as final fields.
 */
package app.history;

import app.html.TextFormatter;

import app.reader2.ReaderSession;

public final class LayoutDirection extends TextFormatter {
	
	public final ReaderSession session;

	public final int direction;

	public LayoutDirection(ReaderSession session) {
		this.session = session;
		direction = session.readerSettings.featureFlags.getInt(0, "layout-direction");
	}

}
