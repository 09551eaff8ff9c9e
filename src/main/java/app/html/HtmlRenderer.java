package app.html;

import app.ui.MessageInfo;

import app.network2.ApiRequestBuilder;

import app.reader.MediaExportHandler;

import app.annotations.AnnotationList;
import app.assistant.ContentsRegistry;
import app.feed.TextFormat;
import app.fonts.FeatureFlags;
import app.fonts.FontFaceList;
import app.io.BaseHtmlWriter;
import app.main.DataManager;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.media4.SourceList;
import app.media4.TrackEntry;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import search.Label;
import app.settings2.CallerType;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class HtmlRenderer extends BaseReaderFragment {
	/**
	 * Matches bracketed chord symbols such as {@code [C#m7]} or {@code [N.C.]}.
	 */
	public static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

	/**
	 * Maps numbered marker names to the names they are rendered as.
	 */
	public static final Map<String, String> ALIASES;

	public MediaExportHandler[] mediaHandlers;
	public ApiRequestBuilder apiRequestBuilder;
	public DataManager dataManager;
	public SourceList sourceList;
	public boolean sectionOpen;
	public boolean lineNumbersEnabled;
	public boolean includeQuoteDeslashing;
	public boolean showLineNumbers;
	public boolean fullWidth;
	public CallerType primaryCaller;
	public CallerType secondaryCaller;
	public String nextSectionClass;
	public String elidedVerseMarker;
	public ArrayList nextLabels;
	public ArrayList chapterLabels;
	public String preprocessor;
	public String closeAnnotationTab;
	public String eltSection;
	public String activeEntrypoint;

	/** Separator between chapter and verse numbers in references. */
	public String chapterVerseSeparator;

	/** Separator used in verse and chapter ranges. */
	public String chapterRangeSeparator;

	/** Additional separator accepted in verse ranges. */
	public String altRangeSeparator;

	/** Separator between items of a verse list. */
	public String verseListSeparator;

	/** Optional regex prefix that may precede a reference. */
	public String referencePrefix;

	public int firstVerseIndex;
	public int lastVerseIndex;
	public BookDocument currentVerse = null;
	public BookModel currentBook = null;
	public Pattern xrefPattern = null;
	public Pattern footnotePattern2 = null;
	public Pattern keywordPattern = null;
	public Pattern cachedWordPattern = null;
	public BookModel cachedWordPatternChapter = null;
	public Pattern cachedPattern = null;
	public Pattern chapterRangePattern = null;
	public Pattern htmlTagPattern = null;
	public boolean showVerseNumbers;
	public final boolean includeScripts = true;
	public boolean showChapterNumbers;
	public boolean showFootnotes;
	public boolean showIllustrations;
	public boolean allowImageZoom;
	public boolean allowWordBreaks;
	public List pendingItems;
	public int footnoteIndex;

	/**
	 * Name of the stylesheet linked from the rendered page.
	 */
	public final String stylesheetHref = "stylesheet.css";

	public final String chapterPrefix = "";

	public final String chapterSuffix = "";

	public final String imageBaseHref = "";

	public final String prevChapterLink = "";

	public boolean isPlaintextOutput;

	public AnnotationList bookmarkMarkers;

	public AnnotationList noteMarkers;

	public boolean selectorMode;

	public final boolean linkReferences = true;

	public final boolean audioEnabled = true;

	public String nextChapterLink;

	public boolean collapsibleEnabled;

	public final ReaderSession book;
	public final ReaderSettings settings;

	/**
	 * Whether to show the words of Jesus in red.
	 */
	public final boolean highlightWords;

	/**
	 * Whether to mark glossary words in the text.
	 */
	public final boolean glossaryEnabled;

	/**
	 * A number formatter instance.
	 */
	public final DecimalFormat numberFormat;

	/**
	 * Punctuation characters that may occur inside words.
	 */
	public final String wordPunctuation;

	/**
	 * Punctuation characters used as separators.
	 */
	public final String separatorPunctuation;

	static {
		Map<String, String> map = new HashMap<>();

		map.put("s1", "s");
		map.put("sd1", "sd");
		map.put("li1", "li");
		map.put("pi1", "pi");
		map.put("q1", "q");
		map.put("qm1", "qm");
		map.put("m1", "m");
		map.put("ms1", "ms");
		map.put("mt1", "mt");
		map.put("mte1", "mte");
		map.put("ili1", "ili");
		map.put("im1", "im");
		map.put("imt1", "imt");
		map.put("imte1", "imte");
		map.put("io1", "io");
		map.put("is1", "is");
		map.put("zoli1", "zoli");
		map.put("zuli1", "zuli");
		// Unlike the other entries, this maps to a different marker rather than dropping a
		// trailing 1.
		map.put("st", "mt2");

		ALIASES = Collections.unmodifiableMap(map);
	}

	public HtmlRenderer(ReaderSession book) {
		super(book);

		showVerseNumbers = false;
		showChapterNumbers = true;
		showFootnotes = true;
		showIllustrations = false;
		allowImageZoom = false;
		allowWordBreaks = false;
		pendingItems = null;
		footnoteIndex = 0;
		isPlaintextOutput = false;
		bookmarkMarkers = null;
		noteMarkers = null;
		selectorMode = false;
		nextChapterLink = null;
		collapsibleEnabled = false;

		this.book = book;
		this.settings = book.settings2;

		this.cachedWordPattern = null;
		this.cachedPattern = null;
		this.chapterRangePattern = null;

		// These settings override the defaults assigned above.
		showChapterNumbers = getBooleanSetting("show-chapter-numbers");
		showIllustrations = getBooleanSetting("show-illustrations");
		allowImageZoom = getBooleanSetting("zoom-illustrations");
		// Red letters need both the words-of-Jesus setting and the display setting.
		highlightWords = getBooleanSetting("wj-enabled") && getBooleanSetting("show-red-letters");
		glossaryEnabled = getBooleanSetting("show-glossary-words");

		allowWordBreaks = ((FeatureFlags) settings.speechSettings.current).enabled;
		numberFormat = new DecimalFormat("#.##");
		wordPunctuation = ".-'\u2019";
		separatorPunctuation = ".,:-;";

		setQuoteMarks(null);
	}

	/**
	 * Merges selected verse keys into spans. A key may itself be a range such as "4-6"; its first
	 * number starts the span and its trailing number ends it. For keys "3","4","5","8": 4 and 5
	 * extend 3, 8 flushes the span 3 to 5 and starts anew, and 8 is flushed after the loop. With
	 * an empty registry firstVerse stays 0 and "0" is parsed.
	 */
	public static ScriptureReference buildVerseReference(BookModel model, BookDocument chapter, Section verse, ContentsRegistry registry) {
		// Join the selected verse numbers into a list of verse spans.
		int firstVerse = 0;
		int lastVerse = 0;
		String verseSpan = "";

		int count = registry.size();

		for (int i = 0; i < count; i++) {
			Label label = (Label) registry.get(i);

			// A label whose first number parses to 0 restarts the span as if it were the first
			// label.
			if (firstVerse == 0) {
				firstVerse = StringUtils.parseFirstInt(label.key);
				lastVerse = StringUtils.parseTrailingInt(label.key);
			} else {
				String verseText = label.key;

				if (StringUtils.parseFirstInt(verseText) == lastVerse + 1) {
					lastVerse = StringUtils.parseTrailingInt(verseText);
				} else {
					if (StringUtils.isNotBlank(verseSpan)) {
						verseSpan = TextFormat.concatPair(verseSpan, ", ");
					}

					verseSpan += firstVerse;

					if (lastVerse > firstVerse) {
						verseSpan = androidx.concurrent.futures.a_2.f(lastVerse, verseSpan, "-");
					}

					firstVerse = StringUtils.parseFirstInt(verseText);
					lastVerse = StringUtils.parseTrailingInt(verseText);
				}
			}
		}

		if (StringUtils.isNotBlank(verseSpan)) {
			verseSpan = TextFormat.concatPair(verseSpan, ", ");
		}

		verseSpan += firstVerse;

		if (lastVerse > firstVerse) {
			verseSpan = androidx.concurrent.futures.a_2.f(lastVerse, verseSpan, "-");
		}

		ScriptureReference ref = new ScriptureReference(model.getBookId(), chapter.pageLabel, verse.level);

		ref.parseVerses(verseSpan);

		return ref;
	}

	/**
	 * Counts the characters between start and end that are shown as text,
	 * skipping tags and counting each entity as one character.
	 */
	public static int countVisibleCharacters(int start, int end, String text) {
		int visibleCharacters = 0;

		boolean inTag = false;
		boolean inEntity = false;

		// Covers start inclusive to end exclusive. If start falls inside a tag, the rest of that
		// tag is counted as text. An entity counts once, at its '&'. An entity that is never
		// closed by ';' hides the rest of the range. For example, "a&amp;<b>c" gives 3.
		for (int i = start; i < end; i++) {
			char character = text.charAt(i);

			if (inTag) {
				if (character == '>') {
					inTag = false;
				}
			} else if (inEntity) {
				if (character == ';') {
					inEntity = false;
				}
			} else if (character == '<') {
				inTag = true;
			} else if (character == '&') {
				visibleCharacters += 1;

				inEntity = true;
			} else {
				visibleCharacters += 1;
			}
		}

		return visibleCharacters;
	}

	/**
	 * Determines whether references should be parsed for the supplied view state.
	 */
	public static boolean shouldParseReferences(ViewState vs) {
		Section section = vs.section;
		BookModel bm = vs.book;
		boolean parse = false;

		// With a null book the result is always false. An introduction section with the
		// introduction feature gives true. A section outside a glossary document returns the
		// result so far. Otherwise the glossary feature decides.
		if (bm != null) {
			if ((section != null) && section.isIntroduction && bm.features.isEnabled("ref-parse-introductions")) {
				parse = true;
			}

			if (section != null) {
				BookDocument document = vs.document;

				if ((document == null) || !document.isGlossary()) {
					return parse;
				}
			}

			if (bm.features.isEnabled("ref-parse-glossary")) {
				return true;
			}
		}

		return parse;
	}

	/**
	 * Determines if the entry's reference points to the supplied book model,
	 * document, and section.
	 */
	public static boolean isSameLocation(BookModel model, BookDocument doc, Section section, TrackEntry entrypoint) {
		// The parsed reference is cached on the entry, so later calls skip parsing. A blank prefix
		// matches any book model.
		if (StringUtils.isNotBlank(entrypoint.label)) {
			ScriptureReference ref = entrypoint.source;

			if (ref == null) {
				ref = new ScriptureReference(entrypoint.label);
				entrypoint.source = ref;
			}

			if (!StringUtils.isNotBlank(ref.prefix) || ref.prefix.equals(model.getBookId())) {
				if (ref.book.equals(doc.pageLabel) && (ref.startChapter == section.level)) {
					return true;
				}
			}
		}

		return false;
	}

	public static void appendFooterLines(StringBuilder html, String footerText) {
		List<String> lines = StringUtils.splitLines(footerText);

		// Each line of the footer text gets its own footer-line div.
		for (String line : lines) {
			androidx.concurrent.futures.a_2.w(html, "<div class=\"footer-line\">", "<span class=\"footer\">", line, "</span>");

			html.append("</div>");
		}
	}

	/**
	 * Appends a segment reporting the requested start and end times.
	 */
	public static void appendTimeRange(StringBuilder jscript, int start, int end) {
		// A comma goes only before segments after the first, so the builder must hold nothing but
		// these segments. Two calls give " { start: 0, end: 5 }, { start: 5, end: 9 }".
		if (jscript.length() > 0) {
			jscript.append(",");
		}

		jscript.append(" { start: ").append(start).append(", end: ").append(end).append(" }");
	}

	/**
	 * Balances the paired characters open and close in the term, swapping
	 * them first if they appear to be used the other way round.
	 */
	public static String balancePairedCharacters(String term, char open, char close) {
		if (!term.isEmpty()) {
			char firstCharacter = term.charAt(0);
			char lastCharacter = term.charAt(term.length() - 1);

			// If the term starts with the closing character or ends with the
			// opening one, the pair is used the other way round.

			if ((firstCharacter == close) || ((firstCharacter != open) && (lastCharacter == open))) {
				char swap = open;

				open = close;
				close = swap;
			} else if ((lastCharacter != close) && (firstCharacter != open)) {
				// Otherwise, if both are present but the closing character precedes
				// the opening one, swap them.

				int left = term.indexOf(open);
				int right = term.indexOf(close);

				if ((left >= 0) && (right >= 0)) {
					if (right < left) {
						char swap = open;

						open = close;
						close = swap;
					}
				}
			}
		}

		char[] hex = StringUtils.HEX_DIGITS;

		int total_opens = 0;

		for (int i = 0; i < term.length(); i++) {
			if (term.charAt(i) == open) {
				total_opens++;
			}
		}

		int total_closes = 0;

		for (int i = 0; i < term.length(); i++) {
			if (term.charAt(i) == close) {
				total_closes++;
			}
		}

		boolean starts_with_open = term.startsWith(String.valueOf(open));
		boolean ends_with_close = term.endsWith(String.valueOf(close));

		// Only one unit of imbalance is corrected per call. "““a" has 2 opens and 0 closes and
		// starts with an open, so it becomes "“a", which is still unbalanced. "ab“c" does not
		// start with an open, so it gains a close: "ab“c”".
		if (total_opens > total_closes) {
			if (!starts_with_open || ends_with_close) {
				term += close;
			} else {
				term = term.substring(1);
			}
		} else if (total_opens < total_closes) {
			if (starts_with_open || !ends_with_close) {
				term = open + term;
			} else {
				term = term.substring(0, term.length() - 1);
			}
		}

		return term;
	}

	/**
	 * Cleans up the term text to fix mismatched quotation marks, taking the
	 * text direction into account.
	 */
	public static String balanceQuotes(String term, BookModel model, BookDocument reference) {
		if (StringUtils.isNotBlank(term)) {
			// Fix paired characters.

			if (model.getStyle(reference).isRightToLeft()) {
				// In right-to-left text the roles of the curly double quotes are swapped. Double
				// quotes are balanced first, then single guillemets, then double guillemets.
				term = balancePairedCharacters(term, '\u201d', '\u201c');
			} else {
				term = balancePairedCharacters(term, '\u201c', '\u201d');
			}

			term = balancePairedCharacters(term, '\u2039', '\u203a');
			term = balancePairedCharacters(term, '\u00ab', '\u00bb');
		}

		return term;
	}

	/**
	 * A wrapper function around {@link java.net.URLEncoder#encode(String, String)} that always
	 * uses UTF-8 and encodes spaces as %20.
	 *
	 * @param str the string
	 * @return the string after encoding
	 */
	public static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "UTF-8");

			// URLEncoder turns a space into '+' and a literal '+' into "%2B", so this replace
			// touches only spaces: "a b+c" becomes "a%20b%2Bc".
			str = str.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		return str;
	}

	public static void closeGroupDiv(StringBuilder html, ViewState vs, boolean closeOuter) {
		// Clearing the flag makes repeated calls emit no extra closing tags; the same holds for
		// the inner and outer divs below.
		if (vs.groupDivOpen) {
			androidx.concurrent.futures.a_2.v(html, BaseHtmlWriter.LINE_SEPARATOR, "</div>", "</div>");

			if (closeOuter) {
				html.append("</div>");
			}

			vs.groupDivOpen = false;
		}
	}

	public static void closeInnerDiv(StringBuilder html, ViewState vs) {
		if (vs.innerDivOpen) {
			html.append("</div>");

			vs.innerDivOpen = false;
		}
	}

	public static void closeOuterDiv(StringBuilder html, ViewState vs) {
		if (vs.outerDivOpen) {
			html.append("</div>");

			vs.outerDivOpen = false;
		}
	}

	/**
	 * Appends the script and stylesheet includes used by the page.
	 */
	public static void appendScriptIncludes(StringBuilder html) {
		// jQuery is written first because the tooltipster plugin that follows depends on it.
		BaseHtmlWriter.appendLine(html, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
		html.append("<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");

		String system_break = BaseHtmlWriter.LINE_SEPARATOR;
		androidx.concurrent.futures.a_2.w(html, system_break, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>", system_break, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
		androidx.concurrent.futures.a_2.w(html, system_break, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>", system_break, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
		androidx.concurrent.futures.a_2.w(html, system_break, "<script type='text/javascript' src='js/app-builder-video.js'></script>", system_break, "<script type='text/javascript' src='js/book-names.js'></script>");
		androidx.concurrent.futures.a_2.w(html, system_break, "", system_break, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");

		html.append(system_break);
	}

	/**
	 * Returns the chapter-verse separator used in the text, or the supplied
	 * fallback if none is found.
	 */
	public static String detectChapterVerseSeparator(String text, String suffix) {
		if (StringUtils.isNotBlank(text)) {
			// '.' is tested before ':', so text containing both forms yields ".". Blank text
			// returns the fallback unchanged.
			if (text.matches(".*\\d+\\.\\d+.*")) {
				suffix = ".";
			} else if (text.matches(".*\\d+:\\d+.*")) {
				suffix = ":";
			}
		}

		return suffix;
	}

	/**
	 * Maps a reference from the current book's versification to the target
	 * book's versification.
	 */
	public static ScriptureReference mapReference(BookModel currentModel, BookModel targetModel, ScriptureReference entry) {
		// The reference is taken from the current book's versification to the standard one, then
		// from the standard one to the target's. A step that finds no chapter or returns null
		// leaves the reference as it was.
		BookDocument currentChapter = null;

		if (currentModel != null) {
			currentChapter = currentModel.sections.find(entry.book);
		}

		if ((currentChapter != null) && (currentChapter.versification != null)) {
			ScriptureReference merged = currentChapter.getCache().toStandard(entry);

			if (merged != null) {
				entry = merged;
			}
		}

		BookDocument targetChapter = null;

		if (targetModel != null) {
			targetChapter = targetModel.sections.find(entry.book);
		}

		if ((targetChapter != null) && (targetChapter.versification != null)) {
			ScriptureReference deep_link = targetChapter.getCache().fromStandard(entry);

			if (deep_link != null) {
				entry = deep_link;
			}
		}

		return entry;
	}

	/**
	 * Splits a comma-separated list of references, dropping blank items.
	 */
	public static ArrayList splitReferences(String references) {
		ArrayList output = new ArrayList<>();
		List<String> groups = StringUtils.splitOn(references, ',', true);

		for (String group : groups) {
			if (StringUtils.isNotBlank(group)) {
				output.add(group);
			}
		}

		return output;
	}

	/**
	 * Looks up the book name prefix, taken from the chapter, then the book,
	 * then the title of the book's notes; returns an empty string if none is set.
	 */
	public static String getBookNamePrefix(BookModel book, BookDocument chapter) {
		String prefix;

		if (chapter != null) {
			prefix = chapter.flags.prefix;

			if (StringUtils.isNotBlank(prefix)) {
				return prefix;
			}
		}

		if (book != null) {
			prefix = book.defaultStyle.prefix;

			if (StringUtils.isNotBlank(prefix)) {
				return prefix;
			}
		}

		if (book != null) {
			MessageInfo info = book.getNotes().info;

			if ((info != null) && StringUtils.isNotBlank(info.getTitle())) {
				return book.getNotes().info.getTitle();
			}
		}

		return "";
	}

	/**
	 * Returns the type of the entry at the supplied position, or an empty
	 * string if there is no such position.
	 */
	public static String getEntryType(FontFaceList style, int position) {
		// A position past the end gives "" rather than an exception.
		return (position < style.size()) ? ((ContentEntry) style.get(position)).type : "";
	}

	/**
	 * Builds the reference for the supplied section and maps it to the
	 * versification of the handler's document.
	 */
	public static ScriptureReference resolveReference(BookDocument doc, Section section, MediaExportHandler entry, String verses) {
		// The section reference is converted to the standard versification and then to that of the
		// handler's document.
		ScriptureReference currentRef = new ScriptureReference(doc.pageLabel, section.level, verses);
		ScriptureReference merged = null;

		if (doc.versification != null) {
			merged = doc.getCache().toStandard(currentRef);
		}

		if (merged != null) {
			currentRef = merged;
		}

		BookDocument targetChapter = (BookDocument) entry.host;

		if (targetChapter.versification != null) {
			return targetChapter.getCache().fromStandard(currentRef);
		}

		return merged;
	}

	/**
	 * Builds the pattern for finding verse references in chapter text.
	 *
	 * <p>The {@code msg_book} argument is a regex for the book names that
	 * may precede the chapter and verse numbers.</p>
	 */
	public final Pattern buildVerseNumberPattern(String msg_book) {
		// Step 1. Identify the optional prefix and the separators.

		String classSelector;

		if (StringUtils.isNotBlank(referencePrefix)) {
			classSelector = androidx.concurrent.futures.a_2.k("(", referencePrefix, ")?");
		} else {
			// An empty group keeps the capture group numbers the same whether or not a prefix is
			// set.
			classSelector = "()";
		}

		String searchChars;

		// '.' is a regex metacharacter and has to be escaped to match only a full stop.
		if (chapterVerseSeparator.equals(".")) {
			searchChars = "\\.";
		} else {
			searchChars = chapterVerseSeparator;
		}

		String searchClass2;

		if (!verseListSeparator.equals(".")) {
			searchClass2 = verseListSeparator;
		} else {
			searchClass2 = "\\.";
		}

		// Step 2. A range across two chapters, such as 3:4-5:6.

		String sep = chapterRangeSeparator;

		// A hyphen range separator also accepts U+2011, the non-breaking hyphen.
		String bc_range = TextFormat.appendAndBuild(androidx.concurrent.futures.a_2.p("(\\d{1,3})", searchChars, "(\\d{1,3})(", sep.equals("-") ? sep.concat("|\\u2011") : sep, ")(\\d{1,3})"), searchChars, "(\\d{1,3})");

		String searchChars2 = chapterRangeSeparator;

		if (!searchChars2.equals(altRangeSeparator)) {
			// A '-' is escaped here because the string is also placed inside the character class
			// built below, where an unescaped hyphen could form a range.
			searchChars2 = TextFormat.concatTriple(searchChars2, "|", altRangeSeparator.equals("-") ? "\\-" : altRangeSeparator);
		}

		if (chapterRangeSeparator.equals("-") || altRangeSeparator.equals("-")) {
			searchChars2 = TextFormat.concatPair(searchChars2, "|\\u2011");
		}

		// Step 3. A single verse or verse range, and a list of them.

		String VERSE_OR_RANGE = androidx.concurrent.futures.a_2.l("\\d{1,3}", androidx.concurrent.futures.a_2.k("(?!(?:\\d*", searchChars, "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))"), "(?:[\\u200f]?(?:", searchChars2, ")\\d{1,3})?");

		final String LIST = TextFormat.appendAndBuild(androidx.concurrent.futures.a_2.p("(", VERSE_OR_RANGE, "(?:", searchClass2, "\\s?"), VERSE_OR_RANGE, ")*)");

		final String SEPARATOR = "([" + searchChars2 + searchChars + "])";

		final String SINGLE_VERSE = "(\\d{1,3})(?:[\\u200f]?" + SEPARATOR + LIST + ")?";

		final String CHAPTER = androidx.concurrent.futures.a_2.l("(", bc_range, ")|(", SINGLE_VERSE, ")");

		// Step 4. Add the prefix and book name, and skip matches inside tags.

		String pattern = TextFormat.appendAndBuild(new StringBuilder().append(classSelector).append("(?:(").append(msg_book).append(")\\s)?(?:").append(CHAPTER), ")", classSelector) + "(?![^<]*>|[^<>]*</)";

		return compilePattern(pattern);
	}

	/**
	 * Builds the plain text for the supplied chapter and selected verses, ignoring
	 * any formatting.
	 */
	public final String buildVerseText(BookModel model, BookDocument chapter, Section contents, ContentsRegistry high_verse) {
		StringBuilder output = new StringBuilder();

		ArrayList entries = contents.getEntries();
		int total_entries = entries.size();
		String verse = "";
		String lastVerse = "";
		boolean insert_blank_line = false;

		for (int i1 = 0; i1 < total_entries; i1++) {
			ContentEntry entry = (ContentEntry) entries.get(i1);

			// Entries take the verse of the most recent "v" entry. Entries before the first one
			// have verse "", which matches only a selected key of "".
			if (entry.type.equals("v")) {
				verse = entry.value;
			}

			int total_verses = high_verse.size();

			for (int i2 = 0; i2 < total_verses; i2++) {
				Label current_verse = (Label) high_verse.get(i2);

				if (current_verse.key.equalsIgnoreCase(verse)) {
					AbstractCollection prose_styles = MarkupEntry.elementsOf(getTextStyleCatalog().findEntry(entry.type));

					if (output.length() > 0) {
						// A gap in the verse numbers starts a new line.

						if (StringUtils.isNotBlank(lastVerse) && !lastVerse.equals(verse)) {
							int lastVerseNumber = StringUtils.parseTrailingInt(lastVerse);

							// After verse "3", verse "6" gives 6 > 3 + 1, so a line break is
							// pending.
							if ((StringUtils.parseFirstInt(verse) > (lastVerseNumber + 1))) {
								insert_blank_line = true;
							}
						}

						// So does a paragraph, poetry or list marker.

						if (prose_styles.contains(MarkerType.PARAGRAPH) || prose_styles.contains(MarkerType.POETRY) || prose_styles.contains(MarkerType.LIST)) {
							// The flag stays set even if this entry is skipped below, and it is
							// written before the next text that is appended.
							insert_blank_line = true;
						}
					}

					String type = entry.type;
					char[] hex = StringUtils.HEX_DIGITS;

					if (type == null) {
						type = "";
					}

					// Skip empty content, section headings, acrostic and descriptive titles and speaker labels.

					if (StringUtils.isNotBlank(entry.content)) {
						if (!prose_styles.contains(MarkerType.SECTION_HEADING) && !type.equals("qa") && !type.equals("qd")) {
							if (!type.equals("sp") && !type.equals("d")) {
								String text = cleanText(entry.content);

								// Turn " // " line markers into line breaks.

								if (text.contains("//")) {
									// " // " is replaced first so its trailing space is consumed;
									// a remaining " //" is then replaced on its own.
									text = text.replace(" // ", "\n").replace(" //", "\n");
								}

								if (output.length() > 0) {
									if (insert_blank_line) {
										output.append("\n");
										insert_blank_line = false;
									} else {
										output.append(" ");
									}
								}

								output.append(text);
							}
						}
					}

					lastVerse = verse;

					// Each entry is matched against at most one selected verse and written once.
					break;
				}
			}
		}

		String text = output.toString();

		text = balanceQuotes(text, model, chapter);

		return text;
	}

	@Override
	public final void reset() {
		collapsibleEnabled = false;
		super.reset();
	}
}
