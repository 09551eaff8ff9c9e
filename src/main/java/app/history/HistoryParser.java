/*
 * Turns history-item XML elements into HistoryEntry objects, appends them to a caller-supplied
 * HistoryList and trims the front of that list to its limit. The history field must be set before
 * parsing starts.
 */
package app.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util3.StringUtils;

import app.reader2.ScriptureReference;

import org.xml.sax.Attributes;

import xml.XmlElementHandler;

public final class HistoryParser extends XmlElementHandler {

	public HistoryList history;
	
	@Override
	public void onElementStart(String name, Attributes attributes) {
		// Other element names are ignored; an item whose date attribute is blank is skipped
		// entirely, though its reference is still parsed.
		if (name.equals("history-item")) {
			
			// date string
			String dateStr = attributes.getValue("date");
			
			// scripture reference string
			String refStr = attributes.getValue("ref");
			
			// parse reference
			ScriptureReference ref = new ScriptureReference(refStr);
			
			// date format
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			
			// add item
			if (StringUtils.isNotBlank(dateStr)) {
				
				// an unparsable date is stored as null
				Date date = null;
				if (StringUtils.isNotBlank(dateStr)) {
					try {
						// The fixed pattern and Locale.US make parsing independent of the device
						// locale.
						date = date_format.parse(dateStr);
					} catch (ParseException e) {
						date = null;
					}
				}
				
				HistoryEntry entry = new HistoryEntry();
				entry.date = date;
				entry.ref = ref;
				history.add(entry);
				
				// drop the oldest entries beyond the limit
				while (history.size() > history.limit) {
					// Index 0 holds the earliest-added entry; e.g. with limit 3, adding a fourth
					// entry removes the first.
					history.remove(0);
				}
			}
		}
	}

	@Override
	public void onElementEnd(String name, String content) {	
	}

}
