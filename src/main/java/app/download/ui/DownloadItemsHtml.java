/*
 * Turns a book's pages into download-list rows and writes the HTML and JavaScript calls that show
 * and refresh them. buildDownloadItems reads page states from collectStates, filters them by
 * resource type and capability, and fills one DownloadItem per page with its title, size, date and
 * a state of 1 (downloaded), 2 (not yet) or 3 (in the app). appendCheckboxCell and appendIconCell
 * emit a row's table cells through the inherited writeLine. getStatusText, getUpdateScript and
 * getMultipleUpdateScript produce the text and script that update a row as downloads progress. The
 * built list is returned rather than stored, yet getProgressPercent, findItemFor and
 * getUpdateScript read the items field, so a caller must assign it before calling them.
 */
package app.download.ui;

import app.captions.MediaItem2;
import app.captions.PreloadMode;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.feed.TextFormat;
import app.html.TextFormatter;
import app.download.DownloadTask;
import app.media.MediaRef;
import app.media4.SourceList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.util3.BookEntry;
import app.util3.StringUtils;
import app.util3.Translator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class DownloadItemsHtml extends TextFormatter {
	public final ReaderSession session;
	/**
	 * Rows currently shown; null until a caller assigns it. Its capacity selects the branch in the
	 * progress, lookup and update methods.
	 */
	public SourceList items;
	public final Locale locale;
	/**
	 * Read once at construction; the value 1 selects left-pointing chevrons in appendIconCell.
	 */
	public final int layoutDirection;
	public DownloadItemsHtml(ReaderSession session) {
		this.session = session;
		this.locale = Locale.getDefault();
		this.layoutDirection = session.readerSettings.featureFlags.getInt(0, "layout-direction");
	}
	/**
	 * Gives one state per media reference when the document has any, in reference order. For
	 * example, three references with page 2 absent yield the stored states for pages 1 and 3 and a
	 * fresh state for page 2 carrying flags 2 and the second reference. Without references it
	 * returns the document's overlays instead.
	 */
	public static ArrayList collectStates(BookDocument doc) {
		ArrayList result = new ArrayList();
		if (doc.hasMediaRefs()) {
			ArrayList refs = doc.getMediaRefs();
			// pages are numbered from 1; a missing page is created from its media reference
			int num = 1;
			for (Object ref : refs) {
				MediaRef srcRef = (MediaRef) ref;
				PlaybackState state = doc.getPageFor(num);
				if (state == null) {
					state = new PlaybackState();
					state.flags = num;
					state.sourceRef = srcRef;
				}
				result.add(state);
				num++;
			}
		} else {
			result.addAll(doc.getOverlays());
		}
		return result;
	}
	/**
	 * Writes a row's first cell, always with the unchecked icon. Only checkable rows get the
	 * CHECKBOX-num block id and IMG-CHECKBOX-num image id, so the invisible box of a non-checkable
	 * row cannot be found by those ids.
	 */
	public void appendCheckboxCell(DownloadItem item, int num) {
		String checkboxImage = getCheckboxIconName(false);
		writeLine("<td width=\"36px\">");
		String id = "CHECKBOX-" + num;
		if (item.checkable) {
			String tag = openBlockTag("download-item-checkbox", id);
			writeLine(tag);
			String imgTag = "<img id=\"IMG-" + id + "\" src=\"" + checkboxImage + "\">";
			writeLine("<span>" + imgTag + "</span>");
		} else {
			String tag = openBlockTag("download-item-checkbox download-checkbox-invisible", null);
			writeLine(tag);
			String imgTag = "<img src=\"" + checkboxImage + "\">";
			writeLine("<span>" + imgTag + "</span>");
		}
		writeLine("</div>");
		writeLine("</td>");
	}
	/**
	 * Writes a row's trailing cell. Rows of type 3 get the theme's done icon; other rows get a
	 * chevron whose direction follows layoutDirection and whose colour follows the night theme.
	 * The image id is IMG-ICON-num.
	 */
	public void appendIconCell(DownloadItem item, int num) {
		writeLine("<td width=\"36px\" style=\"text-align:right;\">");
		boolean hidden = false;
		String iconName;
		if (item.type == 3) {
			iconName = session.readerSettings.isNightTheme() ? "ic_download_done_white_24.png" : "ic_download_done_black_24.png";
			// the done icon stays hidden while the item is not downloaded yet
			if (item.state == 2) {
				hidden = true;
			}
		} else {
			boolean left = layoutDirection == 1;
			if (session.readerSettings.isNightTheme()) {
				iconName = left ? "ic_chevron_left_white_24.png" : "ic_chevron_right_white_24.png";
			} else {
				iconName = left ? "ic_chevron_left_black_24.png" : "ic_chevron_right_black_24.png";
			}
		}
		String id = "ICON-" + num;
		String tag = openBlockTag("download-item-icon", id);
		writeLine(tag);
		StringBuilder b = new StringBuilder();
		b.append("<img id=\"IMG-" + id + "\"");
		b.append(" src=\"" + iconName + "\"");
		// Only the done icon of a not-yet-downloaded row gets the hidden class; every other icon
		// is shown.
		b.append(hidden ? " class=\"hidden\"" : "");
		b.append(">");
		writeLine("<span>" + b.toString() + "</span>");
		writeLine("</div>");
		writeLine("</td>");
	}
	/**
	 * Builds the rows for one document. Each row's url is its page number as text, which
	 * findItemFor and getStatusText later parse back. Rows are added before their fields are set;
	 * this works because the list holds the same object that is filled in afterwards.
	 */
	public SourceList buildDownloadItems(BookModel book, BookDocument doc) {
		SourceList items = new SourceList(3);
		ArrayList list = collectStates(doc);
		for (Object listEntry : list) {
			PlaybackState pb = (PlaybackState) listEntry;
			if (!pb.hasPrimaryLabel()) {
				continue;
			}
			MediaItem2 primary = pb.getPrimaryTiming();
			ResourceEntry entry = session.findBook(primary);
			boolean downloadable = entry.type == ResourceType.DOWNLOAD;
			// download and FCBH resources are listed only when they allow downloading
			if (downloadable || entry.type == ResourceType.FCBH) {
				if (!entry.capabilities.contains(PreloadMode.DOWNLOAD)) {
					continue;
				}
			}
			int num = pb.flags;
			// Assets resources come with the app, so their rows are shown but are never checkable
			// and count as fully present.
			boolean assets = entry.type == ResourceType.ASSETS;
			boolean checkable = !assets;
			DownloadItem item = new DownloadItem();
			// The row type copies the new list's capacity, so every row built here shares one
			// type.
			item.type = items.capacity;
			String url = Integer.toString(num);
			item.url = url;
			items.add(item);
			item.group = book;
			item.task = doc;
			item.checkable = checkable;
			String title;
			// A resolvable source reference gives a formatted reference title. Otherwise the title
			// is the document name plus the page number, so page 4 of a document titled X becomes
			// "X 4".
			if (pb.hasSource()) {
				if (pb.sourceRef.isResolvable()) {
					title = ReaderSession.formatReference(book, pb.sourceRef.reference, true, true);
				} else {
					String name = doc.displayTitle;
					title = name + " " + pb.flags;
				}
			} else {
				String name = doc.displayTitle;
				title = name + " " + pb.flags;
			}
			item.name = title;
			long size = primary.size;
			item.size = size;
			Date date = primary.modifiedDate;
			item.date = date;
			int state;
			if (assets) {
				// contained in the app
				state = 3;
				item.state = state;
				item.percent = 100;
			} else {
				if (primary.selected) {
					// downloaded
					state = 1;
					item.state = state;
					item.percent = 100;
				} else {
					// not downloaded yet
					state = 2;
					item.state = state;
					item.percent = 0;
				}
			}
		}
		return items;
	}
	/**
	 * Returns an integer percentage that depends on the list kind. Book-wide and document-wide
	 * counts use truncating division, so 3 of 8 gives 300/8 = 37. The third kind returns the
	 * percent stored on the row, and any other kind reports 0.
	 */
	public int getProgressPercent(DownloadItem item) {
		switch (com.bumptech.glide.EnumOrdinal.a(items.capacity)) {
			case 0 -> {
				BookModel group = item.group;
				int total = group.totalLength();
				int current = group.totalHeight();
				return (current * 100) / total;
			}
			case 1 -> {
				BookDocument task = item.task;
				int total = task.countSubtitles();
				int current = task.countAudioTracks();
				return (current * 100) / total;
			}
			case 2 -> {
				return item.percent;
			}
			default -> {
				return 0;
			}
		}
	}
	/**
	 * A non-blank group is cut at the first '|' and looked up by name, so "abc|2" looks up "abc";
	 * if the split yields nothing, the whole string is used. With at most one book, the session's
	 * first book is returned.
	 */
	public BookModel findGroup(String group) {
		if (StringUtils.isNotBlank(group)) {
			ArrayList parts = StringUtils.splitOn(group, '|', true);
			String name = !parts.isEmpty() ? (String) parts.get(0) : group;
			return session.findBookByName(name);
		} else if (session.books.size() > 1) {
			// several books: use the only one that has a section with subtitle audio
			ArrayList list = new ArrayList();
			for (Object bookObject : session.books) {
				BookModel book = (BookModel) bookObject;
				for (Object sectionObject : book.sections) {
					BookDocument section = (BookDocument) sectionObject;
					boolean hasAudio = section.hasSubtitleAudio();
					if (hasAudio) {
						list.add(book);
						// Stopping at the first matching section keeps each book in the list at
						// most once, so the size check below counts books.
						break;
					}
				}
			}
			BookModel entry = null;
			// Zero or several candidate books leave the result null.
			if (list.size() == 1) {
				entry = (BookModel)list.get(0);
			}
			return entry;
		} else {
			BookModel book = session.getFirstBook();
			return book;
		}
	}
	/**
	 * Picks the filled or outline checkbox image for the current theme.
	 */
	public String getCheckboxIconName(boolean checked) {
		if (session.readerSettings.isNightTheme()) {
			return checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
		} else {
			return checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
		}
	}
	/**
	 * Finds the shown row that matches a download task; anything other than a DownloadTask gives
	 * null. Each list kind matches differently: by book id, by page label within the list's
	 * primary book, or by chapter number within the document of the first row.
	 */
	public DownloadItem findItemFor(BookEntry entry) {
		if (!(entry instanceof DownloadTask)) {
			return null;
		}
		DownloadTask task = (DownloadTask) entry;
		BookModel book = task.model;
		BookDocument doc = task.document;
		switch (com.bumptech.glide.EnumOrdinal.a(items.capacity)) {
			case 0 -> {
				for (Object itemObject : items) {
					DownloadItem item = (DownloadItem) itemObject;
					boolean sameBook = task.model.getBookId().equals(item.url);
					if (sameBook) {
						return item;
					}
				}
				return null;
			}
			case 1 -> {
				if (book == items.getPrimarySource()) {
					for (Object itemObject : items) {
						DownloadItem item = (DownloadItem) itemObject;
						if (!doc.pageLabel.equals(item.url)) {
							continue;
						}
						return item;
					}
				}
				return null;
			}
			case 2 -> {
				SourceList list = items;
				BookDocument firstTask = null;
				// A document-level list is matched only when its first row's task is this very
				// document, compared by reference.
				boolean hasItems = list.capacity == 3 && !items.isEmpty();
				if (hasItems) {
					firstTask = ((DownloadItem) items.get(0)).task;
				}
				if (firstTask == doc) {
					for (Object itemObject : items) {
						DownloadItem item = (DownloadItem) itemObject;
						// The row url holds the page number as text, so it is parsed back before
						// the comparison.
						boolean samePage = task.chapter == StringUtils.parseDigitsInt(item.url);
						if (!samePage) {
							continue;
						}
						return item;
					}
				}
				return null;
			}
			default -> {
				return null;
			}
		}
	}

	/**
	 * Chooses the status line from the row state first and then from the row type.
	 */
	public String getStatusText(DownloadItem item) {
		switch (com.bumptech.glide.EnumOrdinal.a(item.state)) {
			case 2 -> {
				return Translator.INSTANCE.translate("Download_Contained_In_App");
			}
			case 3 -> {
				return Translator.INSTANCE.translate("Download_Waiting_To_Download");
			}
			case 4 -> {
				switch (com.bumptech.glide.EnumOrdinal.a(item.type)) {
					case 0 -> {
						BookModel book = item.group;
						int total = book.totalLength();
						// Adding one names the item now being downloaded rather than the finished
						// ones, so with 2 of 5 done the text reads 3 of 5.
						int current = book.totalHeight() + 1;
						return Translator.INSTANCE.format("Download_Downloading_X_Of_Y", current, total);
					}
					case 1 -> {
						BookDocument doc = item.task;
						int total = doc.countSubtitles();
						int current = doc.countAudioTracks() + 1;
						return Translator.INSTANCE.format("Download_Downloading_X_Of_Y", current, total);
					}
					case 2 -> {
						int percent = item.percent;
						// A zero percent shows the generic downloading text instead of 0%.
						return percent > 0 ?
						Translator.INSTANCE.format("Download_Downloading_Percent", percent) :
						Translator.INSTANCE.translate("Download_Downloading");
					}
					default -> {
						return "";
					}
				}
			}
			case 0 -> {
				switch (com.bumptech.glide.EnumOrdinal.a(item.type)) {
					case 0 -> {
						BookModel book = item.group;
						int total = book.totalLength();
						int current = book.totalHeight();
						return Translator.INSTANCE.format("Download_Downloaded_X_Of_Y", current, total);
					}
					case 1 -> {
						BookDocument doc = item.task;
						int total = doc.countSubtitles();
						int current = doc.countAudioTracks();
						return Translator.INSTANCE.format("Download_Downloaded_X_Of_Y", current, total);
					}
					case 2 -> {
						BookDocument doc;
						// an unknown size is looked up from the page's primary timing
						if ((item.size <= 0)) {
							doc = item.task;
							MediaItem2 timing = null;
							// Only type-3 rows that have a document look the size up. A found size
							// is written back into the row, so later calls skip the lookup.
							boolean isVerses = item.type == 3;
							boolean hasTask = doc != null && isVerses;
							if (hasTask) {
								PlaybackState state = doc.getPageFor(StringUtils.parseDigitsInt(item.url));
								if (state != null) {
									timing = state.getPrimaryTiming();
								}
							}
							if ((timing != null)) {
								item.size = timing.size;
							}
						}
						String text = Translator.INSTANCE.translate("Download_Downloaded");
						if (item.size > 0) {
							String dateText = null;
							if (item.date != null) {
								// The date is formatted as day, short month name and year in the
								// locale captured at construction.
								dateText = new SimpleDateFormat("dd MMM yyyy", locale).format(item.date);
							}
							// Without a date only the size is appended, so the result is the
							// downloaded text followed by the size in parentheses.
							text = dateText != null ? TextFormat.concat(text, " ", dateText) : text;
							String sizeText = StringUtils.formatFileSize(item.size);
							return text + " (" + sizeText + ")";
						} else {
							return text;
						}
					}
					default -> { return ""; }
				}
			}
			case 1 -> {
				switch (com.bumptech.glide.EnumOrdinal.a(item.type)) {
					case 0 -> {
						BookModel book = item.group;
						int total = book.totalLength();
						int current = book.totalHeight();
						return Translator.INSTANCE.format("Download_Downloaded_X_Of_Y", current, total);
					}
					case 1 -> {
						BookDocument doc = item.task;
						int total = doc.countSubtitles();
						int current = doc.countAudioTracks();
						return Translator.INSTANCE.format("Download_Downloaded_X_Of_Y", current, total);
					}
					case 2 -> {
						return Translator.INSTANCE.translate("Download_Not_Downloaded_Yet");
					}
					default -> { return ""; }
				}
			}
			default -> {
				return "";
			}
		}
	}

	/**
	 * Builds the JavaScript call that refreshes row num. The first two list kinds report counts
	 * through getMultipleUpdateScript. The third marks the row downloaded before reading its
	 * status, so the text matches the finished state.
	 */
	public String getUpdateScript(DownloadItem item, int num) {
		switch (com.bumptech.glide.EnumOrdinal.a(items.capacity)) {
			case 0 -> {
				return getMultipleUpdateScript(item, num);
			}
			case 1 -> {
				return getMultipleUpdateScript(item, num);
			}
			case 2 -> {
				item.state = 1;
				String status = getStatusText(item);
				return "updateItemDownloaded(" + num + ", \"" + status + "\");";
			}
			default -> {
				return "";
			}
		}
	}

	/**
	 * Marks the row downloaded once progress reaches 100, so the status text switches with it. It
	 * then emits a call such as updateMultipleItemsDownloaded(4, "status", 100);
	 */
	public String getMultipleUpdateScript(DownloadItem item, int num) {
		int percent = getProgressPercent(item);
		if (percent == 100) {
			item.state = 1;
		}
		String status = getStatusText(item);
		StringBuilder b = new StringBuilder();
		b.append("updateMultipleItemsDownloaded(");
		b.append(num);
		b.append(", \"");
		b.append(status);
		b.append("\", ");
		b.append(percent);
		b.append(");");
		return b.toString();
	}
	/**
	 * Returns true as soon as one labelled page uses a resource other than the app's assets.
	 * Unlike buildDownloadItems, it does not check download capability.
	 */
	public boolean hasNonAssetDownloads(BookDocument doc) {
		ArrayList list = collectStates(doc);
		for (Object listEntry : list) {
			PlaybackState pb = (PlaybackState) listEntry;
			if (!pb.hasPrimaryLabel()) {
				continue;
			}
			MediaItem2 primary = pb.getPrimaryTiming();
			ResourceEntry entry = session.findBook(primary);
			boolean downloadable = entry.type != ResourceType.ASSETS;
			if (!downloadable) {
				continue;
			}
			return true;
		}
		return false;
	}
}
