/*
 * Mutable record for one download-list row: its source, display name, size, date, progress state
 * and checkbox flags.
 */
package app.download.ui;

import java.util.Date;

import app.reader2.BookDocument;
import app.reader2.BookModel;

public final class DownloadItem {
	public int type;
	public String url;
	public String name;
	public long size;
	public Date date;
	public BookModel group;
	public BookDocument task;
	public int state;
	public int percent;
	public boolean selected;
	public boolean checkable;
}
