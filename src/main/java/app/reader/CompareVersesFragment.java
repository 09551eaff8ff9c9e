/*
 * Compares the selected verses of one chapter across every book in the library and shows each
 * book's text as a tappable card. The fragment arguments name the source collection, the book, the
 * chapter and the verse ids, and each reference is mapped from the source collection into each
 * candidate book. onWebViewReady first queues chapter requests and, while any are pending, only
 * shows a progress dialog. Once loaded is true it dismisses the dialog and calls buildHtml. A
 * tapped card reaches onPageLoaded, which parses the compare-verse URL written by buildHtml and
 * opens that passage.
 */
package app.reader;

import app.ui.WebPageFragment;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.assistant.ContentsRegistry;
import app.books.export.BibleListCallback;
import app.html.HtmlRenderer;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.network2.RequestArgs;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.selection.CurrentSelection;
import search.Label;
import app.util3.HtmlSanitizer;
import app.util3.StringUtils;

public class CompareVersesFragment extends WebPageFragment {
	/**
	 * Once true, onWebViewReady skips the request phase and builds the page directly.
	 */
	public boolean loaded;
	/**
	 * True while chapter requests are pending. As long as it stays true and loaded is false, each
	 * onWebViewReady call only shows the dialog.
	 */
	public boolean hasVerses;
	/**
	 * Number of chapter requests still counted as pending after they are queued.
	 */
	public int verseCount;
	
	public CompareVersesFragment() {
		loaded = false;
		hasVerses = false;
		verseCount = 0;
	}

	@Override
	public final void onWebViewReady() {
		webView.clear();
		if (!loaded) {
			boolean verseRequested = hasVerses;
			if (!verseRequested) {
				DataManager dataManager = getPageCache();
				List<RequestArgs> requests = new ArrayList<RequestArgs>();
				Bundle arguments = getArguments();
				// With no arguments, bookId and verseIds stay null and the chapter is -1, so
				// nothing is queued and the page is built at once.
				String collectionId = (arguments != null) ? arguments.getString("source-collection-id") : null;
				String bookId = (arguments != null) ? arguments.getString("book-id") : null;
				int chapterNumber = (arguments != null) ? arguments.getInt("chapter-number") : -1;
				ArrayList<String> verseIds = (arguments != null) ? arguments.getStringArrayList("selected-item-ids") : null;
				if ((bookId != null) && (chapterNumber > 0) && (verseIds != null)) {
					// An unknown collection id falls back to the first panel book as the source of
					// the verse numbering.
					BookModel sourceCollection = getBookContext().findBookByName(collectionId);
					if (sourceCollection == null) {
						sourceCollection = getBookContext().getFirstPanelBook();
					}
					dataManager.createReaderView();
					HashSet<String> requestedKeys = new HashSet<String>();
					for (BookModel candidate : getBookContext().books) {
						for (String verseId : verseIds) {
							ScriptureReference passageReference = new ScriptureReference(bookId, chapterNumber, verseId);
							passageReference = HtmlRenderer.mapReference(sourceCollection, candidate, passageReference);
							BookDocument bookDocument = candidate.sections.findNamed(passageReference.book);
							if (bookDocument != null) {
								dataManager.loadBookIfNeeded(candidate, bookDocument);
							}
							Section chapterDocument = (bookDocument != null) ? bookDocument.findPage(passageReference.startChapter) : null;
							// The key combines book id, book name and chapter, so several selected
							// verses in one chapter load and request that chapter only once.
							String cacheKey = candidate.getBookId() + "/" + passageReference.book + "/" + passageReference.startChapter;
							if ((chapterDocument != null) && requestedKeys.add(cacheKey)) {
								dataManager.loadChapter(candidate, bookDocument, chapterDocument, false);
								boolean available = dataManager.getResourceLoader().isConfigured(bookDocument, candidate, chapterDocument);
								// Only chapters that the resource loader reports as configured and
								// that are not already modified are requested.
								if (available && !chapterDocument.modified) {
									requests.add(new RequestArgs(bookDocument, candidate, chapterDocument));
								}
							}
						}
					}
				}
				verseCount = requests.size();
				hasVerses = (verseCount > 0);
				
				BibleListCallback callback = new BibleListCallback(this, 2);
				for (RequestArgs request : requests) {
					// verseCount starts at the number of queued requests and drops by one for each
					// null request or one requestChapter rejects. If it reaches zero, nothing is
					// pending and the page is built at once.
					if ((request == null) || !dataManager.requestChapter(request.labels, request.settings, request.request, callback)) {
						verseCount--;
					}
				}
				if (verseCount == 0) {
					hasVerses = false;
				}
				verseRequested = hasVerses;
			}
			// With requests pending, the dialog is shown and the method returns without building
			// the page.
			if (verseRequested) {
				BaseReaderActivity2 baseActivity = (BaseReaderActivity2) getActivity();
				if (baseActivity != null) {
					baseActivity.createDialog();
				}
				return;
			}
		}
		// Reached when nothing was requested or every request was rejected, and on every later
		// call once loaded is set.
		loaded = true;
		BaseReaderActivity2 baseActivity = (BaseReaderActivity2) getActivity();
		if (baseActivity != null) {
			baseActivity.dismissDialog();
		}
		buildHtml();
	}

	@Override
	public final void onPageLoaded(String url) {
		// Only compare-verse links are handled here; any other URL does nothing.
		if (url.startsWith("compare-verse:///")) {
			Uri uri = Uri.parse(url);
			List<String> segmentList = uri.getPathSegments();
			if (segmentList.size() == 4) {
				try {
					String bookId = segmentList.get(0);
					String book = segmentList.get(1);
					int chapter = Integer.parseInt(segmentList.get(2));
					String verse = segmentList.get(3);
					
					BaseReaderActivity2 baseActivity = (BaseReaderActivity2) getActivity();
					if (baseActivity != null) {
						baseActivity.openRequestedPage(new ScriptureReference(bookId, chapter, book, verse));
					}
				} catch (NumberFormatException nfe) {}
			}
		}
	}
	
	public final void buildHtml() {
		Bundle arguments = getArguments();
		String collectionId = (arguments != null) ? arguments.getString("source-collection-id") : null;
		String bookId = (arguments != null) ? arguments.getString("book-id") : null;
		int chapterNumber = (arguments != null) ? arguments.getInt("chapter-number") : -1;
		ArrayList<String> verseIds = (arguments != null) ? arguments.getStringArrayList("selected-item-ids") : null;
		
		HtmlRenderer helper = getPageCache().createReaderView();
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><style>");
		// The renderer's output buffer is cleared and reused, so only the styles it appends are
		// copied into the head.
		helper.output.setLength(0);
		helper.appendStyles(helper.output, null, null);
		sb.append(helper.output.toString());
		sb.append("body { margin: 0; padding: 12px 12px 60px; }");
		sb.append("section { margin-bottom: 28px; }");
		sb.append("h2 { margin: 0 0 4px; font-size: 20px; }");
		sb.append("a.verse-card, a.verse-card:link, a.verse-card:visited, a.verse-card:active { display: block; margin-top: 10px; padding: 12px; border: 1px solid rgba(127,127,127,0.18); border-radius: 8px; background-color: rgba(127,127,127,0.10); color: inherit; text-decoration: none; }");
		sb.append(".verse-card:active { background-image: radial-gradient(circle, rgba(127,127,127,0.24) 0%, rgba(127,127,127,0.10) 72%); }");
		sb.append(".reference { margin: 8px 0 0; font-size: 0.78em; font-weight: bold; text-align: end; }");
		sb.append(".passage { white-space: pre-wrap; }");
		sb.append("</style></head><body>");

		// Without a book, a positive chapter and at least one verse id, the page holds only the
		// styles and an empty body.
		if ((bookId != null) && (chapterNumber > 0) && (verseIds != null) && !verseIds.isEmpty()) {
			ContentsRegistry verseList = new ContentsRegistry(11);
			for (String verseId : verseIds) {
				verseList.add(verseId);
			}
			CurrentSelection currentSelection = helper.book.readerSettings.getCurrentFont();
			// The language code of the current selection keys the heading lookups below; it is
			// empty when there is no selection.
			String selectedVerseId = (currentSelection != null) ? currentSelection.language.getCode() : "";
			BookModel sourceCollection = helper.book.findBookByName(collectionId);
			if (sourceCollection == null) {
				sourceCollection = helper.book.getFirstPanelBook();
			}
			// Each book gets at most one section. The section opens with its heading when its
			// first card is written and is closed only if it holds a card.
			for (BookModel option : helper.book.books) {
				StringBuilder sbCompare = new StringBuilder();
				for (Label verse : (ArrayList<Label>) verseList) {
					ScriptureReference rawReference = new ScriptureReference(bookId, chapterNumber, verse.key);
					ScriptureReference redirected = HtmlRenderer.mapReference(sourceCollection, option, rawReference);
					BookDocument bookDocument = option.sections.findNamed(redirected.book);
					Section chapterDocument = (bookDocument != null) ? bookDocument.findPage(redirected.startChapter) : null;
					// Audio documents, and books that lack the mapped chapter, produce no card.
					if ((chapterDocument != null) && !bookDocument.isAudio()) {
						String bookPageId = redirected.formatVerses();
						ContentsRegistry verseList2 = new ContentsRegistry(11);
						int startVerse = StringUtils.parseFirstInt(bookPageId);
						int endVerse = StringUtils.parseTrailingInt(bookPageId);
						// A single verse, or a label with no valid end, gets an end no lower than
						// its start.
						endVerse = Math.max(endVerse, startVerse);
						boolean contains = false;
						ArrayList<String> possibleVerses = new ArrayList<String>();
						// Use the exact verse if present, otherwise every verse overlapping the requested range
						for (ContentEntry entry : (ArrayList<ContentEntry>) chapterDocument.getEntries()) {
							String key = entry.type;
							String value = entry.value;
							if ("v".equals(key) && StringUtils.isNotBlank(value)) {
								if (value.equalsIgnoreCase(bookPageId)) {
									contains = true;
								} else if (startVerse > 0) {
									int v1 = StringUtils.parseFirstInt(value);
									int v2 = StringUtils.parseTrailingInt(value);
									v2 = Math.max(v1, v2);
									// Example: a requested label parsed as start 3 and end 5 keeps
									// an entry parsed as 4 to 4 or as 2 to 3, since both overlap.
									// An entry parsed as 6 to 7 fails v1 <= endVerse and is left
									// out. Each kept entry is added once, in chapter order.
									if ((v1 > 0) && (v1 <= endVerse) && (v2 >= startVerse)) {
										if (!possibleVerses.contains(value)) {
											possibleVerses.add(value);
										}
									}
								}
							}
						}
						if (contains) {
							verseList2.add(bookPageId);
						} else {
							for (String value : possibleVerses) {
								verseList2.add(value);
							}
						}
						String text;
						if (verseList2.isEmpty()) {
							text = "";
						} else {
							text = helper.buildVerseText(option, bookDocument, chapterDocument, verseList2);
						}
						if (!StringUtils.isBlank(text)) {
							// The card's reference is built from the verses actually chosen, so a
							// range match shows the matched verses rather than the requested
							// label.
							ScriptureReference reference = HtmlRenderer.buildVerseReference(option, bookDocument, chapterDocument, verseList2);
							String info = helper.book.formatReference(option, reference, true, true);
							if (sbCompare.length() == 0) {
								// The heading comes from styleMap (kind-nine documents only), then
								// fontMap, then imageMap, each in the interface language, else its
								// "default" or first text.
								String heading = bookDocument.isKindNine() ? option.styleMap.getTextOrDefault(selectedVerseId) : "";
								if (StringUtils.isBlank(heading)) {
									heading = option.fontMap.getTextOrDefault(selectedVerseId);
								}
								if (StringUtils.isBlank(heading)) {
									heading = option.imageMap.getTextOrDefault(selectedVerseId);
								}
								String fontName = option.getFontName(bookDocument);
								// Without a chosen font the section keeps the page's.
								if (StringUtils.isBlank(fontName)) {
									fontName = "inherit";
								}
								// The font size comes from computeScaledWidth for this book and
								// document and is written in pixels. The text direction follows
								// the book's style.
								int fontSize = helper.computeScaledWidth(option, bookDocument);
								String direction = option.getStyle(bookDocument).isRightToLeft() ? "rtl" : "ltr";
								sbCompare.append("<section style=\"font-family:");
								// The font name, heading, passage text and reference are all
								// HTML-escaped before insertion.
								sbCompare.append(HtmlSanitizer.escapeHtml(fontName));
								sbCompare.append("; font-size:");
								sbCompare.append(fontSize);
								sbCompare.append("px; direction:");
								sbCompare.append(direction);
								sbCompare.append(";\">");
								sbCompare.append("<h2>");
								sbCompare.append(HtmlSanitizer.escapeHtml(heading));
								sbCompare.append("</h2>");
							}
							sbCompare.append("<a class=\"verse-card\" href=\"");
							String passageUrl = HtmlRenderer.urlEncode(option.getBookId());
							String pageEncoded = HtmlRenderer.urlEncode(bookDocument.pageLabel);
							int startChapterValue = reference.startChapter;
							String startVerseEncoded = HtmlRenderer.urlEncode(reference.formatVerses());
							// The card link carries the URL-encoded book id, page label and verse
							// label plus the chapter number, which onPageLoaded splits back into
							// four path segments.
							sbCompare.append("compare-verse:///").append(passageUrl).append("/").append(pageEncoded).append("/").append(startChapterValue).append("/").append(startVerseEncoded);
							sbCompare.append("\">");
							sbCompare.append("<div class=\"passage\">");
							sbCompare.append(HtmlSanitizer.escapeHtml(text));
							sbCompare.append("</div>");
							sbCompare.append("<div class=\"reference\">");
							sbCompare.append(HtmlSanitizer.escapeHtml(info));
							sbCompare.append("</div></a>");
						}
					}
				}
				if (sbCompare.length() > 0) {
					sbCompare.append("</section>");
					sb.append(sbCompare);
				}
			}
		}

		sb.append("</body></html>");
		String html = sb.toString();
		webView.loadHtml(html);
	}
	
	@Override
	public final int getExtraBottomPadding() {
		// Adds 72 to the bottom padding for this page.
		return 72;
	}
}
