package search;

import android.os.Handler;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.ui.DualDispatchRunnable;

import app.network2.ApiRequestBuilder;

import app.captions.ViewConfig;

import app.captions.ResourceList;

import app.fonts.FontFaceList;

import app.html.HtmlRenderer;

import app.markup.MarkerType;
import app.markup.MarkupAttribute;
import app.markup.MarkupEntry;
import app.markup.MarkupStyleMap;

import app.reader.SearchHost;

import app.util3.Translator;
import app.util3.StringUtils;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.ReaderSession;
import app.reader2.ReferenceWithText;
import app.reader2.ScriptureReference;
import app.reader2.Section;

/**
 * Searches a document for instances of a string
 */
public final class SearchTask {

	/**
	 * Document to search
	 */
	public ReaderSession document;

	public final SearchHost host;

	/**
	 * Flag indicating that the search should abort
	 */
	public boolean cancelled = false;

	/**
	 * Creates a search operation
	 *
	 */
	public SearchTask(SearchHost host) {
		this.host = host;
	}

	/**
	 * Pattern compiled from the search text
	 */
	public Pattern accentPattern = null;

	/**
	 * Converts a six-character backslash-u escape sequence into the character it encodes
	 *
	 * @param entity Escape sequence
	 *
	 * @return Decoded character, or the input unchanged if it is not an escape sequence
	 */
	public static String unescapeUnicode(String entity) {
		if ((entity.length() == 6) && (entity.startsWith("\\u")))
			return String.valueOf((char)Integer.parseInt(entity.substring(2), 16));
		else
			return entity;
	}

	/**
	 * Attempts to trim a snippet to the surrounding complete sentence
	 *
	 * @param text Text to trim
	 *
	 * @return Trimmed text
	 */
	public final String trimToSentence(String text) {
		// Text no longer than maxSnippetLength is returned unchanged. Longer text is cut from just
		// after the last delimiter before the first highlight to just after the first delimiter
		// after the last highlight; a side with no delimiter keeps its end.
		if (text.length() > maxSnippetLength) {
			int start = text.indexOf("<b><u>");
			// Adding 8, the length of the closing tags, puts finish just past them.
			int finish = text.lastIndexOf("</u></b>") + 8;

			// Scan around the match

			int searchStart = 0;
			int searchFinish = text.length();

			// The loop stops before index 0, so a delimiter at position 0 is never used and
			// searchStart stays 0.
			for (int i = start; i > 0; i--)
				if (sentenceDelimiters.indexOf(text.charAt(i)) >= 0) {
					searchStart = i + 1;
					break;
				}

			for (int i = finish; i < text.length(); i++)
				if (sentenceDelimiters.indexOf(text.charAt(i)) >= 0) {
					searchFinish = i + 1;
					break;
				}

			text = text.substring(searchStart, searchFinish);
		}

		return text;
	}

	public ArrayList accentPairs;
	public String accentsToRemove = "";


	/**
	 * Removes and replaces accent characters, recording for each output character its offset in the original text
	 */
	public final String stripAccents(String text, int[] offsets) {
		// offsets needs one more slot than the output length. Each input char yields at most two
		// output chars, so the callers' size of 2n+1 is enough.
		StringBuilder strippedText = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			int codepoint = text.codePointAt(i);
			int use = Character.charCount(codepoint);

			if (accentsToRemove.indexOf(codepoint) >= 0)
				i += use;
			else {
				String segment = text.substring(i, i + use);
				ArrayList<MarkupAttribute> markupAttributes = accentPairs;
				// Pairs apply in list order on the current segment, so a>b followed by b>c turns a
				// into c.
				for (MarkupAttribute markupAttribute : markupAttributes)
					if (segment.equals(markupAttribute.from))
						segment = markupAttribute.to;
				for (int j = 0; j < segment.length(); j++) {
					// Every output char records the index of the code point it came from, so
					// stripped match positions map back to the original.
					offsets[strippedText.length()] = i;
					strippedText.append(segment.charAt(j));
				}
				i += use;
			}
		}

		// The end slot maps the end of the stripped text to the end of the original. Example: "ab"
		// with a removed gives "b" and offsets [1, 2].
		offsets[strippedText.length()] = text.length();
		return strippedText.toString();
	}

	public int maxSnippetLength;
	public String sentenceDelimiters;

	public final void search() {
		Handler handler = host.handler;
		// Here url is the pattern text, priority holds the Pattern flags, visible skips accent
		// stripping, title is the reference query and sortOrder counts results.
		ViewConfig matcher = document.pendingSelection;

		Translator manager = Translator.INSTANCE;
		manager.translate("Search_Searching");
		manager.translate("Search_Number_Found");
		String rawMappings = document.readerSettings.getSettings().getString("search-accents-to-remove", "");
		if (rawMappings == null)
			rawMappings = "";

		// Parse the set of from-to unicode mappings

		Matcher matcher3 = Pattern.compile("(\\S|(?:\\\\u[0-9a-fA-F]{4}))>(\\S|(?:\\\\u[0-9a-fA-F]{4}))", 0).matcher(rawMappings);

		accentPairs = new ArrayList();
		while (matcher3.find()) {
			String from = unescapeUnicode(matcher3.group(1));
			String to = unescapeUnicode(matcher3.group(2));

			MarkupAttribute markupAttribute = new MarkupAttribute();
			markupAttribute.from = from;
			markupAttribute.to = to;
			accentPairs.add(markupAttribute);
		}

		// Extract the from-only unicode characters that should be removed

		matcher3 = Pattern.compile("(?<!>)\\\\u[0-9a-fA-F]{4}(?!>)", 0).matcher(rawMappings);

		StringBuilder accentBuffer = new StringBuilder();
		while (matcher3.find()) {
			accentBuffer.append(unescapeUnicode(matcher3.group(0)));
		}

		accentsToRemove = accentBuffer.toString();

		// Strip accent characters from the search string

		String text = matcher.url;
		int[] offsets;
		// The pattern gets the same stripping as the searched text, so accented and plain forms
		// match alike.
		if (!matcher.visible) {
			offsets = new int[text.length() * 2 + 1];
			text = stripAccents(text, offsets);
		}

		// Compile the regular expression

		try {
			// An invalid pattern ends the search with nothing posted.
			accentPattern = Pattern.compile(text, matcher.priority);
		} catch (PatternSyntaxException e) {
			return;
		}

		// Get the renderer used to convert markup to plain text

		HtmlRenderer renderer = ((AppApplication) host.appContext).getSpeechHelper().createReaderView();
		maxSnippetLength = 100;
		sentenceDelimiters = ".?!";

		// Search

		ReaderSession readerSession = document;
		BookModel activeBook = readerSession.getFirstPanelBook();

		// Falls back to the first eligible book in session order; if none qualifies, nothing is
		// searched or posted.
		if (!ReaderSession.hasUnlockedChapter(activeBook)) {
			activeBook = null;
			for (BookModel eligibleBook : readerSession.books) {
				if (ReaderSession.hasUnlockedChapter(eligibleBook)) {
					activeBook = eligibleBook;
					break;
				}
			}
		}

		if (activeBook != null) {
			ResourceList docList = activeBook.sections;
			String query = matcher.title;

			// Match book names within the query

			renderer.loadSettings(activeBook,null);
			ApiRequestBuilder formatter = new ApiRequestBuilder(1);
			String savedSeparator = renderer.chapterVerseSeparator;

			// Temporarily change the chapter-verse separator while matching the query

			renderer.setChapterVerseSeparator(HtmlRenderer.detectChapterVerseSeparator(query, savedSeparator));

			// Create the pattern that will match words

			Pattern wordPattern = renderer.buildWordPattern(activeBook);
			SearchResults plainResults = new SearchResults();

			plainResults.complete = true;
			renderer.replaceRefMatches(wordPattern, query, formatter, plainResults, activeBook, null, null);

			if (!plainResults.matches.isEmpty()) {
				// A HashSet removes duplicate terms and also loses their order.
				HashSet<String> set = new HashSet<>();
				ArrayList list = plainResults.matches;
				set.addAll(list);
				list.clear();
				list.addAll(set);

				// Go through all the matches

				for (String value : (ArrayList<String>)plainResults.matches) {

					// Create a list of all the pages where the term was found

					ArrayList<String> labels = new ArrayList();
					// Matching ignores case and uses containment, so one term can hit several
					// documents, and a document with custom pages adds its label once per matching
					// section. Each label then replaces every occurrence of the term in the query.
					String searchText = value.toLowerCase();

					for (BookDocument value2 : (ArrayList<BookDocument>) docList) {
						if (value2.displayTitle.toLowerCase().contains(searchText) || value2.separator.toLowerCase().contains(searchText))
							labels.add(value2.pageLabel);
						else if (value2.hasCustomPages()) {
							for (String value3 : (List<String>) value2.getSections())
								if (value3.toLowerCase().contains(searchText))
									labels.add(value2.pageLabel);
						}
					}

					// Add search result entries representing individual chapters

					for (String value2 : labels)
						plainResults.snippets.add(new ScriptureReference(query.replace(value, value2)));
				}
			}

			// Restore the separator

			renderer.setChapterVerseSeparator(savedSeparator);

			// Look up each referenced chapter

			for (int i = 0, limit = plainResults.snippets.size(); i < limit; i++) {
				// limit is read once, after all references have been added.
				ScriptureReference reference = (ScriptureReference) plainResults.snippets.get(i);
				String bookRef = reference.book;
				// Used without a null check, so each reference's book must name a document in
				// docList.
				BookDocument activeDoc = docList.findNamed(bookRef);
				((AppApplication) host.appContext).getSpeechHelper().loadBookIfNeeded(activeBook, activeDoc);
				Section bookSection = activeDoc.findPage(reference.startChapter);

				if (bookSection != null) {
					((AppApplication) host.appContext).getSpeechHelper().loadChapter(activeBook, activeDoc, bookSection, false);

					// If the reference doesn't contain a verse number, set it to the first verse of the chapter

					if (!reference.hasStartVerse())
						reference.setFirstVerse(bookSection.firstVerse());

					String verses = reference.formatVerses();

					if (StringUtils.isNotBlank(verses)) {

						// Check whether the verse range overlaps any verse within the selected chapter

						List chapterVerses = bookSection.getVerses();
						// The reference is posted only if its verses overlap a verse of the
						// chapter; otherwise it is dropped without notice.
						app.reader2.VerseRange matched = new app.reader2.VerseRange(verses);
						boolean overlap = false;

						for (String value2 : (ArrayList<String>)chapterVerses)
							if (matched.overlaps(new app.reader2.VerseRange(value2))) {
								overlap = true;
								break;
							}

						if (overlap) {
							ReaderSession readerSession1 = document;
							int startVerse = reference.startVerse();
							int lastVerse = reference.startVerse();
							Matcher endMatcher = Pattern.compile("(\\d+)\\D*$").matcher(verses);
							if (endMatcher.find())
								lastVerse = Math.max(lastVerse, Integer.parseInt(endMatcher.group(1)));

							// Rebuild subsection

							FontFaceList subsection = new FontFaceList();
							ArrayList<ContentEntry> entries = bookSection.getEntries();
							// Entries before the first "v" entry count as verse 1.
							int verseNumber = 1;
							ContentEntry previousEntry = null;

							for (ContentEntry entry : entries) {
								if (entry.type.equals("v"))
									verseNumber = Integer.parseInt(StringUtils.firstDigitRun(entry.value));

								// Include matching verses

								if ((verseNumber >= startVerse) && (verseNumber <= lastVerse)) {

									// Check to see if this verse started a new paragraph that needs to be included

									if ((previousEntry != null) && (subsection.isEmpty())) {

										// Add the paragraph marker if it's empty

										if (!StringUtils.isNotBlank(previousEntry.content)) {
											// An empty entry directly before the first included
											// verse is kept only when its style is a paragraph,
											// poetry or list marker.
											AbstractCollection previousEntryAttributes = MarkupEntry.elementsOf((MarkupEntry) readerSession1.readerSettings.tagRules.get(previousEntry.type));

											if ((previousEntryAttributes.contains(MarkerType.PARAGRAPH)) || (previousEntryAttributes.contains(MarkerType.POETRY)) || (previousEntryAttributes.contains(MarkerType.LIST)))
												subsection.add(previousEntry);
										}
									}

									// Add the verse

									subsection.add(entry);
								}
								// Updated for excluded entries too, so the check above sees the
								// entry directly before the first included verse.
								previousEntry = entry;
							}

							// Rebuild text

							StringBuilder text2 = new StringBuilder();
							MarkupStyleMap styleMap = document.readerSettings.tagRules;

							for (ContentEntry entry : (ArrayList<ContentEntry>) subsection) {
								AbstractCollection elements = styleMap.getElements(entry.type);

								// Headings, comments and blank entries add no text to the snippet.
								if ((!elements.contains(MarkerType.SECTION_HEADING)) && (!elements.contains(MarkerType.COMMENT)) && (StringUtils.isNotBlank(entry.content)))
									text2.append(renderer.unwrapTags(renderer.toPlainText(entry.content)));
							}

							String snippet = trimToSentence(text2.toString());
							reference.prefix = activeBook.getBookId();
							ReferenceWithText referenceLink = new ReferenceWithText(snippet, reference);
							// Results are posted to the host's handler, so the host receives them
							// on that handler's thread.
							handler.post(new DualDispatchRunnable(host, referenceLink, 4));
							matcher.sortOrder++;
						}
					}
				}
			}

			// Search the sections

			for (BookDocument bookDocument : (ArrayList<BookDocument>) docList) {
				// Posts one null result before each document is searched.
				handler.post(new DualDispatchRunnable(host, null, 4));
				boolean cleanupNeeded = false;

				// Load the section

				if (!bookDocument.hasAnyContent()) {
					// A document loaded only for this search is cleared afterwards; one that
					// already had content keeps it.
					cleanupNeeded = true;
					((AppApplication) host.appContext).getSpeechHelper().loadBookIfNeeded(activeBook, bookDocument);
				}

				// The page list is re-read on every pass. cancelled is checked before each page
				// and after each entry.
				for (int i = 0; (!cancelled) && (i < ((ArrayList)bookDocument.getPages()).size()); i++) {
					Section section = (Section) ((ArrayList)bookDocument.getPages()).get(i);

					// Load the section if necessary

					((AppApplication) host.appContext).getSpeechHelper().loadChapter(activeBook, bookDocument, section, false);
					// Sections without source are searched entry by entry, so a match carries the
					// last verse seen. Sections with source are searched as one tag-free string
					// with an empty verse.
					if ((section.source == null) || (section.source.isEmpty())) {
						String lastVerse = "";
						MarkupStyleMap styleMap = document.readerSettings.tagRules;

						for (ContentEntry entry : (ArrayList<ContentEntry>) section.getEntries()) {
							AbstractCollection elements = styleMap.getElements(entry.type);
							if (elements.contains(MarkerType.VERSE_NUMBER))
								lastVerse = entry.value;
							if ((!elements.contains(MarkerType.SECTION_HEADING)) && (!elements.contains(MarkerType.COMMENT)) && (StringUtils.isNotBlank(entry.content)))
								emitMatches(renderer.toPlainText(entry.content), matcher, renderer, activeBook, bookDocument, section, lastVerse);
							if (cancelled)
								break;
						}
					} else {

						// Strip the tags, dropping everything up to the end of the heading if there is one

						Pattern pattern = Pattern.compile("</?([A-Za-z]*(\\s+[-a-z]+=\".*?\")*)>");
						Matcher matcher2 = pattern.matcher(section.source);

						StringBuffer buffer = new StringBuffer(section.source.length());
						while (matcher2.find()) {
							// Clearing drops the output up to the previous tag; the text between
							// that tag and </head> is still appended.
							if (matcher2.group(0).equals("</head>"))
								buffer.setLength(0);

							matcher2.appendReplacement(buffer, "");
						}

						matcher2.appendTail(buffer);

						emitMatches(buffer.toString(), matcher, null, activeBook, bookDocument, section, "");
					}
				}

				if (cleanupNeeded)

					// Remove the contents of the section

					bookDocument.clear();
			}
		}
	}

	/**
	 * Searches a text string for the search pattern and posts a highlighted snippet if it matches.
	 *
	 * @param text          Text string to search
	 * @param matcher       Search settings
	 * @param renderer      Text renderer used to unwrap remaining markup; <b>null</b> if the string
	 *                      to search has already been converted to plain text
	 * @param activeBook    Book containing search source
	 * @param sourceDoc     Source document that was searched within
	 * @param activeSection Section containing text
	 * @param lastVerse     Last verse number encountered before this point
	 */
	public final void emitMatches(String text, ViewConfig matcher, HtmlRenderer renderer, BookModel activeBook, BookDocument sourceDoc, Section activeSection, String lastVerse) {

		int[] offsets = null;
		String workingText = text;

		// Remove accents, if necessary

		if (!matcher.visible) {
			// Sized like the search pattern's buffer: at most two output chars per input char,
			// plus the end slot.
			offsets = new int[workingText.length() * 2 + 1];
			workingText = stripAccents(workingText, offsets);
		}

		// Search for the string

		Matcher special = accentPattern.matcher(workingText);
		StringBuilder snippet = null;
		int start = 0, finish = 0, previousFinish = 0;
		// With enabled the highlight covers group 2, otherwise group 1, so the pattern must define
		// that group.
		int group = (matcher.enabled ? 2 : 1);

		while (special.find()) {
			if (snippet == null)
				snippet = new StringBuilder(text.length() + 32);

			// Offsets convert stripped positions to original ones, so the highlight tags wrap the
			// unstripped text.
			start = special.start(group);
			if (offsets != null)
				start = offsets[start];

			finish = special.end(group);
			if (offsets != null)
				finish = offsets[finish];

			// Gaps between matches are copied from the original text.
			snippet.append(text, previousFinish, start);
			snippet.append("<b><u>");
			snippet.append(text, start, finish);
			snippet.append("</u></b>");
			// Counts every match, not just posted snippets.
			matcher.sortOrder++;
			previousFinish = finish;
		}

		// Add the result

		if (snippet != null) {
			// finish is the original end of the last match.
			snippet.append(text, finish, text.length());
			String snippetText = snippet.toString();
			if (renderer != null) {
				snippetText = renderer.unwrapTags(snippetText);
				// Removes backslash markers made of lowercase letters, digits 1 to 5 and hyphens,
				// each with one trailing whitespace char.
				if (snippetText.contains("\\"))
					snippetText = snippetText.replaceAll("\\\\[a-z1-5-]+\\s", "");
			}
			snippetText = trimToSentence(snippetText);
			ScriptureReference reference = new ScriptureReference(sourceDoc.pageLabel, activeSection.level, lastVerse);
			reference.prefix = activeBook.getBookId();
			ReferenceWithText referenceLink = new ReferenceWithText(snippetText, reference);
			host.handler.post(new DualDispatchRunnable(host, referenceLink, 4));
		}
	}

}
