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
import app.captions.ReadingState;
import app.media4.InsertPosition;
import app.media4.MediaItem2;
import app.media4.TrackList;
import app.notes.BlockDisplay;
import app.notes.EntryList;
import app.notes.Note;
import app.notes.ResourceGroup;
import app.notes.SectionList;
import app.notes.TitleDisplay;
import app.plan.PlanItem;
import app.plan.PlanSetup;
import app.reader2.BibleBooks;
import app.reader2.VerseRange;
import app.settings2.PlayButtonSize;
import app.util3.Translator;
import app.markup.AttributeList;
import app.reader2.DisplaySettings;
import app.reader2.LayoutSettings;
import app.reader2.ReaderSettingsBase;
import java.util.regex.Matcher;
import app.annotation.Annotation;
import app.media3.MediaComposer;
import app.plan.ItemList;
import app.plan.Schedule;
import app.reader2.DisplayLevel;
import app.reader2.TextBlock;
import app.reader2.VerseLabel;
import app.settings2.ChapterNumberStyle;
import app.text.ScriptureParser;
import java.util.EnumSet;
import app.captions.SettingsList;
import app.util3.Clock;
import search.SearchResults;
import java.util.HashSet;
import java.util.Set;
import app.captions.LanguageList;
import app.captions.ResourceList;
import app.feed.ResourceTask;
import app.menu.MenuItemType;
import app.render.ContentRenderer;
import app.captions.TextDirection;
import app.css.Declarations;
import app.css.CssRule;
import app.css.StyleBuffer;
import app.css.Stylesheet;
import app.settings2.ViewerSettings;
import app.annotation.AnnotationType;
import app.captions.RecordList;
import app.reader2.PlaybackState;
import app.reader2.SidebarBlock;
import java.util.ArrayDeque;
import java.util.Iterator;
import static app.io.BaseHtmlWriter.LINE_SEPARATOR;
import app.captions.AccountRecord;
import app.captions.ZoomMode;
import app.markup.MarkupStyleMap;
import app.reader2.PageMap;
import app.settings2.VerseMarkerStyle;
import app.util3.ScriptType;

public final class HtmlRenderer extends TextFormatter {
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

	/** Separator between the two ends of a range across chapters. */
	public String chapterRangeSeparator;

	/** Separator in verse ranges. */
	public String verseRangeSeparator;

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
		this.settings = book.readerSettings;

		this.cachedWordPattern = null;
		this.cachedPattern = null;
		this.chapterRangePattern = null;

		// These settings override the defaults assigned above.
		showChapterNumbers = isSettingEnabled("show-chapter-numbers");
		showIllustrations = isSettingEnabled("show-illustrations");
		allowImageZoom = isSettingEnabled("zoom-illustrations");
		// Red letters need both the words-of-Jesus setting and the display setting.
		highlightWords = isSettingEnabled("wj-enabled") && isSettingEnabled("show-red-letters");
		glossaryEnabled = isSettingEnabled("show-glossary-words");

		allowWordBreaks = ((FeatureFlags) settings.speechSettings.name).enabled;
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
						verseSpan = TextFormat.concat(verseSpan, ", ");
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
			verseSpan = TextFormat.concat(verseSpan, ", ");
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
		Section section = vs.verse;
		BookModel bm = vs.book;
		boolean parse = false;

		// With a null book the result is always false. An introduction section with the
		// introduction feature gives true. A section outside a glossary document returns the
		// result so far. Otherwise the glossary feature decides.
		if (bm != null) {
			if ((section != null) && section.intro && bm.features.getBoolean("ref-parse-introductions")) {
				parse = true;
			}

			if (section != null) {
				BookDocument document = vs.chapter;

				if ((document == null) || !document.isGlossary()) {
					return parse;
				}
			}

			if (bm.features.getBoolean("ref-parse-glossary")) {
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
		if (vs.resourceOpen) {
			androidx.concurrent.futures.a_2.v(html, BaseHtmlWriter.LINE_SEPARATOR, "</div>", "</div>");

			if (closeOuter) {
				html.append("</div>");
			}

			vs.resourceOpen = false;
		}
	}

	public static void closeInnerDiv(StringBuilder html, ViewState vs) {
		if (vs.spanOpen) {
			html.append("</div>");

			vs.spanOpen = false;
		}
	}

	public static void closeOuterDiv(StringBuilder html, ViewState vs) {
		if (vs.paragraphOpen) {
			html.append("</div>");

			vs.paragraphOpen = false;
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
			currentChapter = currentModel.sections.findNamed(entry.book);
		}

		if ((currentChapter != null) && (currentChapter.adapter != null)) {
			ScriptureReference merged = currentChapter.getCache().toStandard(entry);

			if (merged != null) {
				entry = merged;
			}
		}

		BookDocument targetChapter = null;

		if (targetModel != null) {
			targetChapter = targetModel.sections.findNamed(entry.book);
		}

		if ((targetChapter != null) && (targetChapter.adapter != null)) {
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

		if (doc.adapter != null) {
			merged = doc.getCache().toStandard(currentRef);
		}

		if (merged != null) {
			currentRef = merged;
		}

		BookDocument targetChapter = (BookDocument) entry.host;

		if (targetChapter.adapter != null) {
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
		String bc_range = TextFormat.appendAll(androidx.concurrent.futures.a_2.p("(\\d{1,3})", searchChars, "(\\d{1,3})(", sep.equals("-") ? sep.concat("|\\u2011") : sep, ")(\\d{1,3})"), searchChars, "(\\d{1,3})");

		String searchChars2 = chapterRangeSeparator;

		if (!searchChars2.equals(verseRangeSeparator)) {
			// A '-' is escaped here because the string is also placed inside the character class
			// built below, where an unescaped hyphen could form a range.
			searchChars2 = TextFormat.concat(searchChars2, "|", verseRangeSeparator.equals("-") ? "\\-" : verseRangeSeparator);
		}

		if (chapterRangeSeparator.equals("-") || verseRangeSeparator.equals("-")) {
			searchChars2 = TextFormat.concat(searchChars2, "|\\u2011");
		}

		// Step 3. A single verse or verse range, and a list of them.

		String VERSE_OR_RANGE = androidx.concurrent.futures.a_2.l("\\d{1,3}", androidx.concurrent.futures.a_2.k("(?!(?:\\d*", searchChars, "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))"), "(?:[\\u200f]?(?:", searchChars2, ")\\d{1,3})?");

		final String LIST = TextFormat.appendAll(androidx.concurrent.futures.a_2.p("(", VERSE_OR_RANGE, "(?:", searchClass2, "\\s?"), VERSE_OR_RANGE, ")*)");

		final String SEPARATOR = "([" + searchChars2 + searchChars + "])";

		final String SINGLE_VERSE = "(\\d{1,3})(?:[\\u200f]?" + SEPARATOR + LIST + ")?";

		final String CHAPTER = androidx.concurrent.futures.a_2.l("(", bc_range, ")|(", SINGLE_VERSE, ")");

		// Step 4. Add the prefix and book name, and skip matches inside tags.

		String pattern = TextFormat.appendAll(new StringBuilder().append(classSelector).append("(?:(").append(msg_book).append(")\\s)?(?:").append(CHAPTER), ")", classSelector) + "(?![^<]*>|[^<>]*</)";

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
								String text = toPlainText(entry.content);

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
	public final void begin() {
		collapsibleEnabled = false;
		super.begin();
	}

    public boolean explanatoryTextCollapsible;
    public DataManager displayMode;
    public String backgroundColor;
    public String allowedChars;

    /**
     * Writes extra content for one insert position, in a fixed order: note resources, videos,
     * images, then reading-plan progress. Returns true when any of these was written.
     */
    public final boolean appendSectionContent(InsertPosition position, StringBuilder builder, ApiRequestBuilder request, ViewState state) {
        BookDocument bookDoc = state.chapter;
        BookModel bookModel = state.book;
        Section section = state.verse;

        boolean renderedResource = false;

        if (position == InsertPosition.AFTER && section != null && section.segments != null) {

            boolean hasSegments = false;
            for (EntryList list : (ArrayList<EntryList>) section.segments) {
                if (!list.isEmpty()) {
                    hasSegments = true;
                    break;
                }
            }

            if (hasSegments) {
                // Parsed once and compared with every item's end verse below.
                int verseNumber = StringUtils.parseTrailingInt(state.verseNumber);
                if (section.segments == null)
                    section.segments = new ArrayList<>();
                for (EntryList list : (ArrayList<EntryList>) section.segments)
                    for (ResourceGroup item : (ArrayList<ResourceGroup>) list) {
                        ScriptureReference reference = item.source;

                        // The resource goes after the last verse its reference covers. The number
                        // at the end of state.verseNumber must equal the reference's end verse.
                        if (verseNumber == reference.endVerse()) {

                            SectionList store = book.getAnnotations();
                            Note note = store.findSection(list.title);
                            FontFaceList fontList = item.getResourceList();
                            // Open footnote and note divs are closed first, so the resource block
                            // is not nested inside them.
                            closeInnerDiv(builder, state);
                            closeOuterDiv(builder, state);

                            // The note's own block style is read first; an unknown or empty value
                            // leaves DEFAULT in place.
                            BlockDisplay blockStyle = BlockDisplay.DEFAULT;
                            String raw = note.getStyles().getString("block-display", "");
                            if (raw != null) {
                                BlockDisplay match = (BlockDisplay) BlockDisplay.lookup.get(raw);
                                if (match != null)
                                    blockStyle = match;
                            }
                            // The store-wide style is used when the note gives no known value. It
                            // is also used when the note explicitly names the default style.
                            if (blockStyle == BlockDisplay.DEFAULT) {
                                raw = store.getStyles().getString("block-display", "");
                                if (raw != null) {
                                    BlockDisplay match = (BlockDisplay) BlockDisplay.lookup.get(raw);
                                    if (match != null)
                                        blockStyle = match;
                                }
                            }
                            boolean collapsible = blockStyle == BlockDisplay.COLLAPSIBLE;

                            // The title mode is read only from the note, with no store-wide
                            // fallback, and defaults to the formatted reference.
                            TitleDisplay titleMode = TitleDisplay.REFERENCE;
                            raw = note.getStyles().getString("title-display", "");
                            if (raw != null) {
                                TitleDisplay match = (TitleDisplay) TitleDisplay.lookup.get(raw);
                                if (match != null)
                                    titleMode = match;
                            }

                            String title;
                            // This switch follows the declaration order of TitleDisplay, so
                            // reordering that enum changes which title is picked. 0 formats the
                            // reference, 1 uses the note title, and 2 uses the custom template. A
                            // template such as "Notes on %reference%" gets the formatted reference
                            // put in place of the placeholder.
                            switch (titleMode.ordinal()) {
                                case 0:
                                    title = ReaderSession.formatReference(bookModel, reference, false, true);
                                    break;
                                case 1:
                                    title = note.title;
                                    break;
                                case 2:
                                    title = note.getStyles().getString("title-display-custom", "");
                                    if (title.contains("%reference%")) {
                                        String referenceStr = ReaderSession.formatReference(bookModel, reference, false, true);
                                        title = title.replace("%reference%", referenceStr);
                                    }
                                    break;
                                default:
                                    title = "";
                                    break;
                            }

                            String idSuffix = note.id;
                            openResourceBlock(builder, state, title, collapsible, "resource-" + idSuffix);
                            renderItems(fontList, state.book, state.chapter, state.verse, builder, request);
                            closeGroupDiv(builder, state, collapsible);
                            renderedResource = true;
                            // This break leaves only the loop over this list's items. So each
                            // segment list adds at most one resource block here, while the other
                            // lists are still checked.
                            break;
                        }
                    }
            }
        }

        boolean renderedVideo = false;
        if (state.fontSet != null && !state.fontSet.isEmpty()) {
            String raw = settings.getSettings().getString("display-videos-in-bible-text", "normal");
            PlayButtonSize videoSetting = raw != null ? (PlayButtonSize) PlayButtonSize.byValue.get(raw) : null;

            // Videos are hidden only when the document has a language and the setting is HIDDEN.
            // An unrecognised setting gives null, and the videos still show.
            if (!BookDocument.hasLanguage(bookDoc) || videoSetting != PlayButtonSize.HIDDEN) {
                VerseRange range = new VerseRange(state.verseNumber);
                for (MediaItem2 item : ((ArrayList<MediaItem2>) state.fontSet)) {
                    // An item without tracks gets an empty list, which it keeps, so the loop below
                    // never sees null.
                    if (item.tracks == null)
                        item.tracks = new TrackList();
                    for (TrackEntry track : (ArrayList<TrackEntry>) item.tracks)
                        if (track.position == position) {
                            ScriptureReference reference = track.source;

                            if (isSameLocation(bookModel, bookDoc, section, track)) {
                                boolean visible;
                                // The cases follow the declaration order of InsertPosition. The
                                // first two positions show a video only when the current verse
                                // range contains the track's start verse. Positions 2 and 3 always
                                // show it, and any other position never does.
                                switch (position.ordinal()) {
                                    case 0:
                                    case 1:
                                        visible = range.containsVerse(reference.startVerse());
                                        break;
                                    case 2:
                                    case 3:
                                        visible = true;
                                        break;
                                    default:
                                        visible = false;
                                        break;
                                }
                                if (visible) {
                                    closeOuterDiv(builder, state);
                                    writeVideo(builder, item, request);
                                    renderedVideo = true;
                                }
                            }
                        }
                }
            }
        }

        boolean renderedImage = false;
        if (state.style != null && !state.style.isEmpty()) {
            String raw = settings.getSettings().getString("display-images-in-bible-text", "normal");
            PlayButtonSize imageSetting = raw != null ? (PlayButtonSize) PlayButtonSize.byValue.get(raw) : null;

            boolean imagesEnabled = true;
            // Same rule as for videos: an unknown setting value leaves images enabled.
            if (BookDocument.hasLanguage(bookDoc) && imageSetting == PlayButtonSize.HIDDEN)
                imagesEnabled = false;

            if (imagesEnabled) {
                VerseRange range = new VerseRange(state.verseNumber);
                for (ReadingState item : ((ArrayList<ReadingState>) state.style)) {
                    for (TrackEntry track : (ArrayList<TrackEntry>) item.getExtras()) {
                        if (track.position == position) {
                            ScriptureReference reference = track.source;

                            if (isSameLocation(bookModel, bookDoc, section, track)) {
                                boolean visible;
                                // Same ordinal rule as for videos: the first two positions need
                                // the start verse to be in range, and positions 2 and 3 always
                                // show the image.
                                switch (position.ordinal()) {
                                    case 0:
                                    case 1:
                                        visible = range.containsVerse(reference.startVerse());
                                        break;
                                    case 2:
                                    case 3:
                                        visible = true;
                                        break;
                                    default:
                                        visible = false;
                                        break;
                                }
                                if (visible) {
                                    closeOuterDiv(builder, state);
                                    // A non-blank track url becomes the image's alt text;
                                    // otherwise the alt text is empty.
                                    String altText = StringUtils.isNotBlank(track.url) ? track.url : "";
                                    builder.append(renderImage(request, "", item.path, altText, "", state));
                                    renderedImage = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean renderedPlan = false;
        // The plan progress block appears only after a verse or at the bottom. It appears at most
        // once per ViewState, because the flag is set when it is written.
        if (position == InsertPosition.AFTER || position == InsertPosition.BOTTOM) {
            if (book.hasAudioPlayback() && !state.planProgressShown) {
                ResourceTask audioPlayer = book.getAudioPlayer();
                PlanItem task = (PlanItem) audioPlayer.owner;
                if (!task.isCompleted() && task.hasReference()) {
                    ScriptureReference reference = task.reference;

                    int chapter = section.level;
                    // The plan's book is matched against the page label without regard to case; a
                    // blank book never matches.
                    if (StringUtils.isNotBlank(reference.book) && reference.book.equalsIgnoreCase(bookDoc.pageLabel)) {
                        boolean chapterMatches = false;
                        // For a range, any chapter from start to end inclusive matches; otherwise
                        // only the start chapter does.
                        if (reference.isRange()) {
                            if (chapter >= reference.startChapter && chapter <= reference.endChapter)
                                chapterMatches = true;
                        } else if (chapter == reference.startChapter) {
                            chapterMatches = true;
                        }

                        if (chapterMatches) {
                            boolean isCurrent;
                            boolean stillReading;
                            // On a single-chapter reading, or the last chapter of a range, the
                            // block belongs after the reading's end verse. A reading that ends in
                            // a later chapter falls to the else branch.
                            if (!reference.isRange() || chapter >= reference.endChapter) {
                                // At the bottom, a reading without an end verse is finished with its chapter.
                                boolean endsWithChapter = false;
                                // At the bottom, a reading with no end verse ends with its
                                // chapter, so the block shows there instead of after a matching
                                // verse.
                                if (position == InsertPosition.BOTTOM) {
                                    if (reference.isRange()) {
                                        if (reference.rangeEnd <= 0)
                                            endsWithChapter = true;
                                    } else {
                                        VerseRange first = reference.firstVerse();
                                        if (first == null || first.lastNumber() <= 0)
                                            endsWithChapter = true;
                                    }
                                }
                                isCurrent = endsWithChapter || StringUtils.parseTrailingInt(state.verseNumber) == reference.endVerse();
                                stillReading = false;
                            } else {
                                // The reading goes on past this chapter; only its bottom shows the progress.
                                isCurrent = position == InsertPosition.BOTTOM;
                                stillReading = isCurrent;
                            }

                            if (isCurrent) {

                                PlanSetup setup = (PlanSetup) audioPlayer.payload;
                                boolean allComplete = true;

                                // The days are scanned from last to first. The break only leaves
                                // the task loop of one day, but once allComplete is false nothing
                                // sets it back. The current task is skipped because it counts as
                                // finished by this reading.
                                for (int i = setup.getDayCount() - 1; i >= 0; --i) {
                                    app.plan.Section section2 = (app.plan.Section) setup.days.get(i);
                                    if (!section2.isComplete())
                                        for (PlanItem taskItem : (ArrayList<PlanItem>) section2.tasks)
                                            if (!taskItem.isCompleted() && taskItem != task) {
                                                allComplete = false;
                                                break;
                                            }
                                }

                                closeOuterDiv(builder, state);
                                // This outer div is closed near the end of the block, and the
                                // close-icon div just below is closed before the reference text.
                                builder.append(openBlockTag("plan-progress-block", "plan-progress"));

                                // A layout direction of 1 is treated as right-to-left, which moves
                                // the close icon to the left side.
                                boolean rtl = book.readerSettings.getSettings().getIntOr(0, "layout-direction") == 1;
                                builder.append(openBlockTag("plan-close-icon " + (rtl ? "icon-left" : "icon-right"), null));

                                {
                                    boolean dark = book.readerSettings.isNightTheme();
                                    String icon = dark ? "ic_close_white_18.png" : "ic_close_black_18.png";
                                    builder.append("<a href=\"PLAN-close\">");
                                    builder.append("<img src=\"").append(prefixBaseUrl(icon)).append("\" />");
                                    builder.append("</a>");
                                }

                                builder.append("</div>");

                                String refText = ReaderSession.formatReference(book.getFirstPanelBook(), task.reference, true, true);

                                Translator translator = Translator.INSTANCE;

                                // A reading that runs on into later chapters offers to continue. A
                                // finished reading that was the last open task in the plan shows
                                // the completion message. Any other finished reading points to the
                                // next task, or back to the plan when none is left.
                                if (stillReading) {
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Item_Reading")));
                                    builder.append(renderBlock("plan-progress-reference", null, refText));
                                    builder.append(renderBlock("plan-progress-button", "PLAN-continue", translator.translate("Plans_Button_Continue_Reading")));
                                } else if (allComplete) {
                                    builder.append(renderBlock("plan-progress-title", null, translator.translate("Plans_Progress_Congratulations")));
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Plan_Completed")));
                                    String localeKey = (String) book.readerSettings.fontStore.cache;
                                    builder.append(renderBlock("plan-progress-info", null, ((PlanSetup) audioPlayer.payload).values.getTextOrDefault(localeKey)));
                                    builder.append(renderBlock("plan-progress-button", "PLAN-view", translator.translate("Plans_Button_View_Plans")));
                                } else {
                                    builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Item_Completed")));
                                    builder.append(renderBlock("plan-progress-reference", null, refText));

                                    PlanItem nextTask = ((app.plan.Section) audioPlayer.extra).findNextTask(task);
                                    if (nextTask != null) {
                                        String nextRef = ReaderSession.formatReference(book.getFirstPanelBook(), nextTask.reference, true, true);
                                        builder.append("<hr/>");
                                        builder.append(renderBlock("plan-progress-info", null, translator.translate("Plans_Progress_Next_Reading")));
                                        builder.append(renderBlock("plan-progress-reference", null, nextRef));
                                        builder.append(renderBlock("plan-progress-button", "PLAN-next", translator.translate("Plans_Button_Next_Reading")));
                                    } else {
                                        builder.append(renderBlock("plan-progress-button", "PLAN-view", translator.translate("Plans_Button_View_Plan")));
                                    }
                                }

                                builder.append("</div>");
                                // This flag stops later insert positions in the same view from
                                // writing the block again.
                                state.planProgressShown = true;
                                renderedPlan = true;
                            }
                        }
                    }
                }
            }
        }

        return renderedResource || renderedVideo || renderedImage || renderedPlan;
    }

    /**
     * The character may come from allowedChars or from the extra text. When allowedChars is null
     * the answer is false, even if the text holds the character.
     */
    public final boolean containsAllowedChar(char ch, String text) {
        if (allowedChars == null)
            return false;
        if (StringUtils.isNotBlank(text))
            return (allowedChars + text).indexOf(ch) >= 0;
        else
            return allowedChars.indexOf(ch) >= 0;
    }

    /**
     * Plan notes and one-chapter books never show chapter numbers. A book with an unknown chapter
     * count and at most one page doesn't either. Otherwise the document's version info may
     * override the renderer's setting.
     */
    public final boolean isChapterNumberShown(BookDocument doc) {
        boolean value = showChapterNumbers;
        if (doc != null) {
            if (doc.isPlanNotes())
                return false;
            int chapters = BibleBooks.getChapterCount(doc.pageLabel);
            if (chapters == 1 || (chapters == 0 && ((ArrayList<Section>) doc.getPages()).size() <= 1))
                return false;
            String raw = doc.getVersionInfo().getString("show-chapter-numbers", "");
            value = StringUtils.toBooleanOr(raw, value);
        }
        return value;
    }

    /**
     * A non-blank prefix must name a known book, and that book replaces bookModel for the section
     * check. A reference with neither prefix nor book is valid.
     */
    public final boolean isReferenceValid(BookModel bookModel, ScriptureReference reference) {
        boolean valid = true;

        if (StringUtils.isNotBlank(reference.prefix) && book.findBookByName(reference.prefix) == null)
            valid = false;

        if (valid && StringUtils.isNotBlank(reference.book)) {
            BookModel targetBook = bookModel;
            if (StringUtils.isNotBlank(reference.prefix))
                targetBook = book.findBookByName(reference.prefix);
            if (targetBook != null)
                valid = targetBook.hasSection(reference.book);
            else
                valid = false;
        }

        return valid;
    }

    public final void renderChapter(BookModel bookModel, BookDocument doc) {
        // Runs only while the book has no content references. Front matter is rendered before the
        // pages.
        if (doc != null && bookModel.contentRefs.entries.isEmpty()) {
            if (doc.hasFrontMatter())
                renderSection(bookModel, doc);
            for (Section page : ((ArrayList<Section>) doc.getPages())) {
                renderBody(doc, bookModel, page);
            }
        }
    }

    public boolean crossrefsInline;
    public CallerType crossrefCallerType;
    public String footnoteCallerSymbol;
    public String crossrefCallerSymbol;
    public String footerText;
    public ArrayList bookmarks;
    public int audioStop;
    public boolean visible;
    public String openTag;

    public final String renderMarkup(BookModel ar, BookDocument pages, String verse, ApiRequestBuilder links, ViewState page) {
        String _verse = verse;
        String _escapeXml = "<";
        String _textEscaped = _verse.replace(_escapeXml, "&lt;");
        boolean hasMarkup = _textEscaped.contains("\\");
        if (hasMarkup) {
            String fCode = "\\f ";
            if (_textEscaped.contains(fCode) || _textEscaped.contains("\\ef ")) {
                if (!showFootnotes) {
                    _textEscaped = extractKeywords(_textEscaped);
                } else {
                    if (footnotePattern == null) {
                        String _kPattern2 = "\\\\k\\s+";
                        String _kClose = "\\\\k\\*";
                        String fPattern1 = "\\\\(f|ef)[ \\xA0]";
                        String fPattern2 = "(\\S+[ \\xA0])";
                        String fPattern3 = "([\\s\\S\\xA0]*?)";
                        String _stringStopColon = "\\\\";
                        String fPattern4 = _stringStopColon + "\\4" + "\\*";
                        footnotePattern = compilePattern("(" + _kPattern2 + "([\\S\\s\\xA0)]*?)" + _kClose + ")?(" + fPattern1 + ")" + fPattern2 + fPattern3 + "(" + fPattern4 + ")");
                    }

                    Matcher m = footnotePattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        String keywordsPart = m.group(1);
                        boolean hasKeywords = StringUtils.isNotBlank(keywordsPart != null ? keywordsPart : "");
                        String keywords = m.group(2);
                        if (keywords == null) keywords = "";
                        String variant = m.group(3);
                        boolean isCrossRef = variant.contains("ef");
                        String captured = (m.group(5) != null) ? m.group(5).trim() : "";
                        if (captured.equals("-")) {
                            boolean autoForNoCaller = this.currentBook != null && this.currentBook.features.getBoolean("footnote-caller-no-caller-to-auto");
                            if (autoForNoCaller) {
                                captured = "+";
                            }
                        }
                        if (captured.equals("-") && footnoteCallerType == CallerType.DEFAULT && !hasKeywords) {
                            m.appendReplacement(out, Matcher.quoteReplacement(""));
                        } else {
                            String body = m.group(6);
                            String label = nextLabel(captured, footnoteCallerType, footnoteCallerSymbol, bookmarks);
                            Matcher catMatcher = Pattern.compile("\\\\cat (.*?)\\\\cat\\*").matcher(body);
                            if (catMatcher.find()) {
                                catMatcher.group(1); // category is read but not used
                                body = body.replace(catMatcher.group(0), "");
                            }
                            boolean userKeywordInline = isCrossRef;
                            String anchorId;
                            String footNumber;
                            String linkLabel;
                            if (userKeywordInline) {
                                String processedBody = hasKeywords ? body.substring(body.indexOf("\\fk")) : body;
                                ReaderSettingsBase note = new DisplaySettings();
                                note.name = label;
                                note.description = processedBody;
                                note.config = pages;
                                if (links.bookmarks == null) {
                                    links.bookmarks = new ArrayList<>();
                                }
                                ((ArrayList) links.bookmarks).add(note);
                                int idx = ((ArrayList) links.bookmarks).size() - 1;
                                anchorId = "E-";
                                footNumber = String.valueOf(idx);
                                linkLabel = "#e";
                            } else {
                                ReaderSettingsBase note = new DisplaySettings();
                                note.name = label;
                                note.description = body;
                                note.config = pages;
                                if (links.highlights == null) {
                                    links.highlights = new ArrayList<>();
                                }
                                ((ArrayList) links.highlights).add(note);
                                int idxFn = ((ArrayList) links.highlights).size() - 1;
                                anchorId = "F-";
                                footNumber = String.valueOf(idxFn);
                                linkLabel = "#f";
                            }
                            String replacement = "";
                            switch (com.bumptech.glide.EnumOrdinal.a(this.format)) {
                                case 2:
                                    replacement = hasKeywords ? "<span class=\"" + "k footnote" + " selectable\" id=\"" + anchorId + footNumber + "\">" + keywords + "</span>"
                                            : "<span class=\"" + "footnote" + " selectable\" id=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></span>";
                                    break;
                                case 1:
                                    replacement = hasKeywords
                                            ? titleBlock("k footnote", "<a epub:type=\"noteref\" href=\"" + linkLabel + footNumber + "\">" + keywords + "</a>")
                                            : titleBlock("footnote", "<sup><a epub:type=\"noteref\" href=\"" + linkLabel + footNumber + "\">" + label + "</a></sup>");
                                    break;
                                case 0:
                                    boolean messageDest = false;
                                    if ((currentBook != null ? currentBook.features : null) != null && currentBook.features.getBoolean("study-bible-footnote-keyword-links")) {
                                        messageDest = true;
                                    }
                                    String labelShown = label;
                                    if (hasKeywords && messageDest) {
                                        replacement = titleBlock("k footnote", "<a href=\"" + anchorId + footNumber + "\">" + keywords + "</a>");
                                    } else {
                                        replacement = titleBlock("footnote", "<a href=\"" + anchorId + footNumber + "\"><sup>" + labelShown + "</sup></a>");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        }
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                }
            }

            if (_textEscaped.contains("\\x ") || _textEscaped.contains("\\ex ")) {
                if (!crossrefsInline) {
                    _textEscaped = removeCrossRefs(_textEscaped);
                } else {
                    if (crossRefPattern == null) {
                        String xPattern1 = "\\\\(x|ex)[ \\xA0]";
                        String outerPattern1 = "(\\S+[ \\xA0])";
                        String outerPattern2 = "([\\s\\S\\xA0]*?)";
                        String stopColon = "\\\\";
                        String outerPattern3 = stopColon + "\\2" + "\\*";
                        crossRefPattern = compilePattern("(" + xPattern1 + ")" + outerPattern1 + outerPattern2 + "(" + outerPattern3 + ")");
                    }
                    Matcher m = crossRefPattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        boolean isInfo = m.group(3) != null;
                        String captured = isInfo ? m.group(3).trim() : "";
                        if (captured.equals("-")) {
                            boolean autoForNoCaller = this.currentBook != null && this.currentBook.features.getBoolean("crossref-caller-no-caller-to-auto");
                            if (autoForNoCaller) {
                                captured = "+";
                            }
                        }
                        if (captured.equals("-") && crossrefCallerType == CallerType.DEFAULT) {
                            m.appendReplacement(out, Matcher.quoteReplacement(""));
                        } else {
                            String body = m.group(4);
                            ReaderSettingsBase note = new LayoutSettings();
                            note.description = body;
                            note.config = pages;
                            if (links.languages == null) {
                                links.languages = new ArrayList<>();
                            }
                            links.languages.add(note);
                            int idx = links.languages.size() - 1;
                            String label = nextLabel(captured, crossrefCallerType, this.crossrefCallerSymbol, this.crossrefChapterNotes);
                            String anchorId = "X-";
                            String footNumber = String.valueOf(idx);
                            String replacement = "";
                            switch (com.bumptech.glide.EnumOrdinal.a(this.format)) {
                                case 2:
                                    replacement = "<span class=\"footnote selectable\" id=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></span>";
                                    break;
                                case 1:
                                    break;
                                case 0:
                                    replacement = titleBlock("footnote", "<a href=\"" + anchorId + footNumber + "\"><sup>" + label + "</sup></a>");
                                    break;
                                default:
                                    break;
                            }
                            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        }
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                }
            }

            if (_textEscaped.contains("\\xt") || _textEscaped.contains("\\+xt")) {
                if (!showScriptureRefs) {
                    if (_textEscaped.contains("\\xt") || _textEscaped.contains("\\+xt")) {
                        if (stripPattern == null) {
                            String p1 = "\\\\(\\+?)xt[ \\xA0]";
                            String p2 = "([\\s\\S\\xA0]*?)";
                            String p3 = "(?:\\|([\\s\\S]*?))?";
                            String _slash = "\\\\";
                            String p4 = _slash + "\\1" + "xt" + "\\*";
                            stripPattern = compilePattern(p1 + p2 + p3 + p4);
                        }
                        Matcher m = stripPattern.matcher(_textEscaped);
                        StringBuffer out = new StringBuffer(_textEscaped.length());
                        while (m.find()) {
                            m.appendReplacement(out, Matcher.quoteReplacement(m.group(2) != null ? m.group(2) : ""));
                        }
                        m.appendTail(out);
                        _textEscaped = out.toString();
                    }
                } else {
                    String savedChapVerse = chapterVerseSeparator;
                    setChapterVerseSeparator(detectChapterVerseSeparator(_textEscaped, savedChapVerse));
                    if (stripPattern == null) {
                        String p1 = "\\\\(\\+?)xt[ \\xA0]";
                        String p2 = "([\\s\\S\\xA0]*?)";
                        String p3 = "(?:\\|([\\s\\S]*?))?";
                        String _slash2 = "\\\\";
                        String p4 = _slash2 + "\\1" + "xt" + "\\*";
                        stripPattern = compilePattern(p1 + p2 + p3 + p4);
                    }
                    Matcher m = stripPattern.matcher(_textEscaped);
                    StringBuffer out = new StringBuffer(_textEscaped.length());
                    while (m.find()) {
                        String linkPartCandidate = m.group(2);
                        String attrs = m.group(3);
                        AttributeList al = new AttributeList(attrs, "link-href");
                        String parsed = al.getValueOrNull("link-href");
                        // with an explicit link-href the original text is shown and the href is resolved
                        String displayPartCandidate = StringUtils.isNotBlank(parsed) ? linkPartCandidate : null;
                        linkPartCandidate = StringUtils.isNotBlank(parsed) ? parsed : linkPartCandidate;
                        String sourceCv = chapterVerseSeparator;
                        String sourceVr = verseRangeSeparator;
                        if (StringUtils.isNotBlank(parsed)) {
                            setChapterVerseSeparator(":");
                            setVerseRangeSeparator("-");
                        } else {
                            setChapterVerseSeparator(detectChapterVerseSeparator(linkPartCandidate, sourceCv));
                        }
                        String replacement = processScriptureRefs(linkPartCandidate, links, ar, pages, displayPartCandidate);
                        m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        setChapterVerseSeparator(sourceCv);
                        setVerseRangeSeparator(sourceVr);
                    }
                    m.appendTail(out);
                    _textEscaped = out.toString();
                    setChapterVerseSeparator(savedChapVerse);
                }
            }

            if (_textEscaped.contains("\\w") || _textEscaped.contains("\\+w")) {
                _textEscaped = linkGlossaryTerms(links, _textEscaped, ar);
            }

            if ((_textEscaped.contains("\\jmp") || _textEscaped.contains("\\+jmp"))
                    && (_textEscaped.contains("\\jmp") || _textEscaped.contains("\\+jmp"))) {
                if (tagPattern == null) {
                    String p1 = "(\\\\(\\+?)" + "jmp" + " )";
                    String p2 = "([\\s\\S]*?)";
                    String p3 = "(\\|([\\s\\S]*?))?";
                    String _slash3 = "\\\\";
                    String p4 = "(" + _slash3 + "\\2" + "jmp" + "\\*" + ")";
                    tagPattern = compilePattern(p1 + p2 + p3 + p4);
                }
                Matcher m = tagPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String display = m.group(3) != null ? m.group(3) : "";
                    String attrs = m.group(5);
                    AttributeList al = new AttributeList(attrs, "link-href");
                    if (!al.isEmpty()) {
                        String target = al.getValueOrNull("link-href");
                        al.getValueOrNull("link-id");
                        al.getValueOrNull("link-title");
                        if (StringUtils.isNotBlank(target) && !target.startsWith("#")) {
                            String filename = StringUtils.getExtension(target);
                            boolean isImage = filename.equalsIgnoreCase("png") || filename.equalsIgnoreCase("jpg") || filename.equalsIgnoreCase("jpeg");
                            if (!isImage) {
                                if (target.startsWith("prj:")) {
                                    // "prj:<project> <reference>"
                                    int indexSpace = target.indexOf(' ');
                                    String left = target.substring("prj:".length(), indexSpace);
                                    BookModel targetBook = book.findBookByName(left);
                                    String right = target.substring(indexSpace + 1);
                                    ScriptureReference ref = new ScriptureReference(right);
                                    if (targetBook != null) {
                                        ref.prefix = targetBook.getBookId();
                                    }
                                    String urlOrEmpty = buildVerseLink(ar, ref, links);
                                    display = buildLink(urlOrEmpty, display, null);
                                } else {
                                    String urlOrEmpty = buildVerseLink(ar, new ScriptureReference(target), links);
                                    display = buildLink(urlOrEmpty, display, null);
                                }
                            }
                        }
                    }
                    m.appendReplacement(out, Matcher.quoteReplacement(display));
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }

            if ((_textEscaped.contains("\\rb") || _textEscaped.contains("\\+rb"))
                    && (_textEscaped.contains("\\rb") || _textEscaped.contains("\\+rb"))) {
                if (glossPattern == null) {
                    String p1 = "(\\\\(\\+?)" + "rb" + " )";
                    String p2 = "([\\s\\S]*?)";
                    String p3 = "(\\|([\\s\\S]*?))?";
                    String _slash4 = "\\\\";
                    String p4 = "(" + _slash4 + "\\2" + "rb" + "\\*" + ")";
                    glossPattern = compilePattern(p1 + p2 + p3 + p4);
                }
                Matcher m = glossPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String anchorText = m.group(3) != null ? m.group(3) : "";
                    String attrs = m.group(5);
                    AttributeList al = new AttributeList(attrs, "gloss");
                    if (al.hasAttribute("gloss")) {
                        String gloss = al.getValueOrNull("gloss");
                        String replacement;
                        StringBuilder ruby = new StringBuilder();
                        ruby.append("<ruby>");
                        if (gloss.contains(":")) {
                            ArrayList parts = StringUtils.splitOn(gloss, ':', false);
                            for (int i = 0; i < anchorText.length(); ++i) {
                                char c = anchorText.charAt(i);
                                ruby.append(c);
                                if (i < parts.size()) {
                                    ruby.append("<rp>(").append("</rp>")
                                            .append("<rt>")
                                            .append((String) parts.get(i))
                                            .append("</rt>")
                                            .append("<rp>)").append("</rp>");
                                }
                            }
                        } else {
                            ruby.append(anchorText)
                                    .append("<rp>(").append("</rp>")
                                    .append("<rt>")
                                    .append(gloss).append("</rt>")
                                    .append("<rp>)").append("</rp>");
                        }
                        ruby.append("</ruby>");
                        replacement = ruby.toString();
                        m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                    } else {
                        m.appendReplacement(out, Matcher.quoteReplacement(anchorText));
                    }
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }

            String rqOpen = "\\rq";
            String _slash5 = "\\\\";
            if ((_textEscaped.contains(rqOpen) || _textEscaped.contains("\\+rq"))
                    && (_textEscaped.contains(rqOpen) || _textEscaped.contains("\\+rq"))) {
                if (tokenPattern == null) {
                    String p1 = "(" + _slash5 + "(\\+?)" + "rq" + " )";
                    String p2 = "([\\s\\S]*?)";
                    String _slash5b = _slash5;
                    String p3 = "(" + _slash5b + "\\2" + "rq" + "\\*" + ")";
                    tokenPattern = compilePattern(p1 + p2 + p3);
                }
                Matcher m = tokenPattern.matcher(_textEscaped);
                StringBuffer out = new StringBuffer(_textEscaped.length());
                while (m.find()) {
                    String inner = m.group(3) != null ? m.group(3) : "";
                    String replacement = "<span class=\"" + "rq" + "\">"
                            + processScriptureRefs(inner, links, ar, pages, null)
                            + "</span>";
                    m.appendReplacement(out, Matcher.quoteReplacement(replacement));
                }
                m.appendTail(out);
                _textEscaped = out.toString();
            }
        }

        String result = formatText(_textEscaped, links, page);

        int sentinel = BookDocument.DEFAULT_INDEX;
        boolean hasMarkers = result.contains("[") && result.contains("]");
        if (((pages != null && pages.isSongBook()) || (pages != null && pages.getKind() == 8)) && hasMarkers) {
            Pattern legacy = CHORD_PATTERN;
            Matcher m = legacy.matcher(result);
            StringBuilder sb = new StringBuilder();
            int appended = 0;
            while (m.find(appended)) {
                String chord = m.group(1);
                int end = m.end();
                sb.append(result, appended, m.start());
                // preserve whitespace
                while (end < result.length() && Character.isWhitespace(result.charAt(end))) {
                    sb.append(result.charAt(end));
                    end++;
                }
                // the next chord bounds the word under this one
                int anchorStart = -1;
                Matcher nextLegacy = legacy.matcher(result);
                if (nextLegacy.find(end)) anchorStart = nextLegacy.start();
                if (anchorStart < 0) anchorStart = result.length();
                int wordEnd = end;
                while (wordEnd < anchorStart && !Character.isWhitespace(result.charAt(wordEnd))) wordEnd++;
                if (wordEnd > end) {
                    String word = result.substring(end, wordEnd);
                    sb.append("<ruby class=\"" + "chord" + "\">")
                            .append(word)
                            .append("<rt>").append(chord).append("</rt>")
                            .append("</ruby>");
                    appended = wordEnd;
                } else {
                    // chord with no word: use placeholder
                    sb.append("<ruby class=\"" + "chord" + "\">")
                            .append(spaceEntity)
                            .append("<rt>").append(chord).append("</rt>")
                            .append("</ruby>");
                    appended = end;
                }
            }
            sb.append(result.substring(appended));
            result = sb.toString();
        }

        return result;
    }

    public boolean explanatoryTextBox;
    public String closeTag;
    public String closingBrackets;

    public final String breakLines(String rawText, String b_name, Annotation notes, ViewState c) {
        int letters = rawText.length();
        StringBuilder builder = new StringBuilder(letters);
        ItemList items = c.results;
        String suffixes = c.allowedChars;
        String prevLabel = ItemList.letterName(c.counter - 1);
        int pos = items.indexOf(c.labelIndex, b_name, prevLabel);
        c.labelIndex = pos;
        VerseLabel marker = items.next(pos);
        String prior = "";
        boolean inHTMLTag = false;
        int spans = 0;
        int indices_mask = 0;
        for (int j = 0; j < letters; j++) {
            char d = rawText.charAt(j);
            builder.append(d);
            // Labels are taken only while the next marker belongs to this verse.
            boolean takeLabel = marker != null && marker.verse.equals(b_name);
            if (d == '<' && !inHTMLTag) {
                if (j < letters - 1) {
                    char type = rawText.charAt(j + 1);
                    if (Character.isLetter(type) || type == '/') {
                        String substr = MediaComposer.extractTag(j, rawText);
                        if (htmlTagPattern == null) {
                            htmlTagPattern = Pattern.compile("</?[a-zA-Z]+(?:\\s+[a-zA-Z0-9:-]+=\"[^\"]*\")*\\s*/?>");
                        }
                        // A '<' that does not start a well-formed tag is treated as plain text.
                        inHTMLTag = htmlTagPattern.matcher(substr).matches();
                        if (inHTMLTag) {
                            // Remember the open span so it can be reopened in the next block
                            if (substr.startsWith("<span")) {
                                prior = substr;
                            } else if (substr.startsWith("</span>")) {
                                prior = "";
                            }
                        }
                    }
                }
            } else if (d == '>' && inHTMLTag) {
                inHTMLTag = false;
            } else {
                String vStyleName = this.wordPunctuation;
                String style = this.separatorPunctuation;
                // Text that starts with a number counts that number before any break is
                // considered.
                if (!inHTMLTag && j == 0) {
                    if (ScriptureParser.isWordBoundary(rawText, 0, vStyleName, style)) {
                        spans++;
                        indices_mask = 1;
                    }
                } else if (!inHTMLTag && j > 0 && j < letters - 4 && takeLabel) {
                    boolean isAlpha = StringUtils.isNotBlank(marker.suffix) && containsAllowedChar(d, suffixes);
                    if (isAlpha) {
                        // A separator between digits belongs to a number
                        if (style.indexOf(d) >= 0 && Character.isDigit(rawText.charAt(j - 1))) {
                            char type = rawText.charAt(j + 1);
                            char type2 = rawText.charAt(j + 2);
                            if (Character.isDigit(type) || type == ' ' && Character.isDigit(type2)) {
                                isAlpha = false;
                            }
                        }
                        if (d == '!' || d == '?') {
                            if (Character.isLetter(rawText.charAt(j + 1))) isAlpha = false;
                        }
                        if (d == ';') {
                            int ampIndex = builder.lastIndexOf("&");
                            if (ampIndex >= 0) {
                                int max = builder.length();
                                // The semicolon is already appended, so "&nbsp;" spans 6
                                // characters here; anything 8 or longer cannot be one of the three
                                // entities checked.
                                if (max - ampIndex < 8) {
                                    String line = builder.subSequence(ampIndex, max).toString();
                                    if (line.equals("&nbsp;") || line.equals("&lt;") || line.equals("&gt;")) {
                                        // The semicolon ends an HTML entity
                                        isAlpha = false;
                                    }
                                }
                            }
                        }
                    }
                    if (isAlpha) {
                        spans = 0;
                    }
                    boolean takeTag = false;
                    // indices_mask is 1 while inside a number; spans counts the numbers seen since
                    // the last alphabetic break.
                    if (!isAlpha && marker.index > 0) {
                        boolean leftNumber = false;
                        if (ScriptureParser.isWordBoundary(rawText, j + 1, vStyleName, style)) {
                            if (indices_mask == 0) {
                                spans++;
                                indices_mask = 1;
                            }
                        } else if (indices_mask != 0) {
                            leftNumber = true;
                            indices_mask = 0;
                        }
                        // A numeric break happens only when leaving a number and the count of
                        // numbers passed equals marker.index - 1.
                        if (leftNumber && spans == marker.index - 1) {
                            takeTag = true;
                        }
                    }
                    if (isAlpha || takeTag) {
                        if (!isAlpha || d != ' ') {
                            if (d == '\u0591') {
                                // Keep the letters following a Hebrew accent together
                                for (int k = j; k < letters - 1; k++) {
                                    char r = rawText.charAt(k + 1);
                                    if (Character.isAlphabetic(r)) {
                                        builder.append(rawText.charAt(k + 1));
                                        j++;
                                    } else break;
                                }
                            }
                        } else {
                            // A space at an alphabetic break is taken back out and j steps back
                            // onto it, so the space loop below carries it into the next block
                            // instead of ending this one with it.
                            builder.setLength(builder.length() - 1);
                            j--;
                        }
                        int last = letters - 1;
                        if (j < last) {
                            char nextChar = 0;
                            if (j < last) nextChar = rawText.charAt(j + 1);
                            char farChar = 0;
                            if (j < letters - 2) farChar = rawText.charAt(j + 2);
                            // This appends trailing punctuation, '>', a space followed by closing
                            // marks, and "</span>" either directly after the break or after one
                            // space.
                            while (footerText.indexOf(nextChar) >= 0 || closingBrackets.indexOf(nextChar) >= 0 ||
                                    (nextChar != ' ' && containsAllowedChar(nextChar, suffixes))
                                    || nextChar == '>' || (nextChar == ' ' && (closeTag.indexOf(farChar) >= 0 ||
                                    closingBrackets.indexOf(farChar) >= 0 || farChar == '>')) ||
                                    (nextChar == '<' && farChar == '/' && MediaComposer.extractTag(j + 1, rawText).equals("</span>")) ||
                                    (nextChar == ' ' && farChar == '<' && MediaComposer.extractTag(j + 2, rawText).equals("</span>"))) {
                                // Keep trailing punctuation and closing span tags in the current block
                                if (nextChar == '<') {
                                    builder.append("</span>");
                                    // "</span>" is 7 characters and j sat on the character before
                                    // '<', so j now rests on the closing '>'.
                                    j += 7;
                                    prior = "";
                                } else if (nextChar == ' ' && farChar == '<') {
                                    builder.append("</span>");
                                    // This is one more than the case above, to also skip the space
                                    // in front of "</span>".
                                    j += 8;
                                    prior = "";
                                } else if (nextChar == ' ') {
                                    builder.append(nextChar);
                                    builder.append(farChar);
                                    j += 2;
                                } else {
                                    builder.append(nextChar);
                                    j++;
                                }
                                if (j >= last) break;
                                if (j < last) {
                                    nextChar = rawText.charAt(j + 1);
                                } else nextChar = 0;
                                if (j < letters - 2) {
                                    farChar = rawText.charAt(j + 2);
                                } else farChar = 0;
                            }
                        }
                        // Footnote and punctuation spans stay with the current block
                        String remainder = rawText.substring(j + 1);
                        // endIndex > 0 requires a closing tag to be present; the +7 takes in
                        // "</span>" itself.
                        while (remainder.startsWith("<span class=\"footnote") || remainder.startsWith("<span class=\"punct")) {
                            int endIndex = remainder.indexOf("</span>");
                            if (endIndex > 0) {
                                String extract = remainder.substring(0, endIndex + 7);
                                builder.append(extract);
                                j += extract.length();
                                remainder = rawText.substring(j + 1);
                            } else break;
                        }
                        // With fewer than 4 characters left (e.g. 10 letters and j at 7), the rest
                        // is appended here so no tiny trailing block is opened.
                        if (letters - j < 4) {
                            j++;
                            builder.append(rawText.substring(j));
                            j = last;
                        }

                        // Carry leading spaces over into the next block
                        StringBuilder append = new StringBuilder();
                        while (j < last) {
                            char weirdMark = rawText.charAt(j + 1);
                            if (weirdMark == ' ') {
                                append.append(' ');
                            } else break;
                            j++;
                        }
                        // A new block is opened only if text remains after the carried spaces;
                        // otherwise the spaces just end the output.
                        if (j < last) {
                            // An open span cannot cross the div boundary, so it is closed here and
                            // reopened from prior once the new block is open.
                            if (StringUtils.isNotBlank(prior)) {
                                builder.append("</span>");
                            }
                            builder.append("</div>");
                            builder.append(append);
                            String z_tag;
                            // Alphabetic breaks get a generated id joined to b_name and look up
                            // the position for it; numeric breaks take the marker's own label and
                            // move to the next marker.
                            if (isAlpha) {
                                String branchId = c.nextId();
                                z_tag = VerseLabel.joinWithSeparator(b_name, branchId);
                                pos = items.indexOf(pos, b_name, branchId);
                            } else {
                                z_tag = marker.label();
                                pos++;
                            }
                            openTextBlock(builder, z_tag, notes, c);
                            if (StringUtils.isNotBlank(prior)) {
                                builder.append(prior);
                            }
                            marker = items.next(pos);
                            // The new block starts outside any number.
                            indices_mask = 0;
                        } else {
                            builder.append(append);
                        }
                    }
                }
            }
        }
        String text = builder.toString();
        return text;
    }

    public final void appendAnnotations(StringBuilder buf, ApiRequestBuilder url, ViewState vars) {
        String notesKey = vars.verseNumber;
        // Markers are written once per verse
        if (!vars.annotatedVerse.equals(notesKey)) {
            if (noteMarkers != null) {
                for (Object note : noteMarkers) {
                    int reqId = url.addVerse((Annotation) note);
                    String icon = "<img src=\"" + imagePath(book.readerSettings.isNightTheme()
                            ? "ic_note_24_white.png" : "ic_note_24_black.png")
                            + "\" class=\"annotation-note\"/>";
                    buf.append(titleBlock("note", "<a href=\"N-" + reqId + "\">" + icon + "</a>"));
                }
                // Clearing the list keeps these notes from being written again for a later verse.
                noteMarkers = null;
            }

            // The "bookmarks" wrapper span is written only for a non-blank verse; each bookmark
            // still gets its own "bookmark" span keyed by its request id.
            boolean needSpan = StringUtils.isNotBlank(notesKey);
            if (needSpan) {
                buf.append("<span id=\"bookmarks").append(notesKey).append("\">");
            }
            if (bookmarkMarkers != null) {
                for (Object bkmk : bookmarkMarkers) {
                    int bId = url.addVerse((Annotation) bkmk);
                    String link = "<a href=\"B-" + bId + "\">"
                            + "<img src=\"" + imagePath("ic_bookmark_24_red.png") + "\" class=\"annotation-bookmark\"/>"
                            + "</a>";
                    buf.append("<span id=\"bookmark");
                    buf.append(bId);
                    buf.append("\">");
                    buf.append(link);
                    buf.append("</span>");
                }
                bookmarkMarkers = null;
            }
            if (needSpan) {
                buf.append("</span>");
            }
            vars.annotatedVerse = notesKey;
        }
    }

    public final String linkGlossaryTerms(ApiRequestBuilder url, String s, BookModel book_g) {
        // Text without \w or \+w markers is returned unchanged.
        if (!s.contains("\\w") && !s.contains("\\+w")) return s;
        Schedule contentRefs = book_g != null ? book_g.contentRefs : null;
        if (wordTagPattern == null) {
            // Group 2 holds the optional "+", and the backreference \2 makes the closing marker
            // match the same form. Group 3 is the word and group 5 the attributes after '|'.
            wordTagPattern = compilePattern("(\\\\(\\+?)w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2w\\*)");
        }
        Matcher m = wordTagPattern.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            String tag = m.group(3) != null ? m.group(3) : "";
            int location = -1;
            if (glossaryEnabled && contentRefs != null) {
                AttributeList markup = new AttributeList(m.group(5), "lemma");
                // A lemma attribute takes precedence over the shown word as the lookup key.
                String value = markup.hasAttribute("lemma")
                        ? markup.getValueOrNull("lemma") : tag;
                ArrayList list = contentRefs.entries;
                // The comparison ignores case and the first matching entry wins.
                for (int i = 0; i < list.size(); i++) {
                    if (value.equalsIgnoreCase(((TextBlock) list.get(i)).key)) {
                        location = i;
                        break;
                    }
                }
                // Fall back to a match without trailing punctuation
                if (location == -1) {
                    for (int j = 0; j < list.size(); j++) {
                        String glossaryName = StringUtils.stripTrailingPunctuation(((TextBlock) list.get(j)).key).trim();
                        if (value.equalsIgnoreCase(glossaryName)) {
                            location = j;
                            break;
                        }
                    }
                }
            }
            // Words with no entry, including every word when book_g is null, lose their markers
            // and keep only the word.
            if (location >= 0) {
                switch (com.bumptech.glide.EnumOrdinal.a(this.format)) {
                    case 0:
                        // The id is "G-", the book index, "-" and the entry index, e.g. "G-2-15".
                        // The book index is -1 when book_g is not in book.books.
                        String gId = "G-" + book.books.indexOf(book_g) + "-" + location;
                        tag = titleBlock("glossary", "<a href=\"" + gId + "\">" + tag + "</a>");
                        break;
                    case 2:
                        if (url != null) {
                            if (url.versions == null) {
                                url.versions = new ArrayList<>();
                            }
                            ArrayList versions = (ArrayList) url.versions;
                            // Each entry index is recorded in url.versions only once.
                            if (!versions.contains(location)) {
                                versions.add(Integer.valueOf(location));
                            }
                        }
                        tag = "<span class=\"footnote selectable\" id=\"G-" + location + "\">" + tag + "</span>";
                        break;
                    default:
                        break;
                }
            }
            // quoteReplacement keeps any '$' and '\' in the replacement literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        String output = sb.toString();
        return output;
    }

    // Replaces image file names that are not link targets with their resolved references
    public final String linkImages(String s) {
        Pattern imgPattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png" +
                "|PNG|gif|GIF)");
        StringBuffer sb = new StringBuffer(s.length());
        Matcher m = imgPattern.matcher(s);
        while (m.find()) {
            String src = m.group(0);
            // The check runs over the whole of s, so a name used as an href anywhere stays
            // unchanged at every occurrence. Skipped matches are copied by the next
            // appendReplacement or by appendTail.
            if (!s.contains("href=\"" + src + "\"")) {
                src = findReferenceTarget(StringUtils.getFileName(src));
                // A name with no reference target is removed from the text.
                src = StringUtils.isNotBlank(src) ? src : "";
                m.appendReplacement(sb, Matcher.quoteReplacement(src));
            }
        }
        m.appendTail(sb);
        String output = sb.toString();
        return output;
    }

    public final void appendTitle(BookDocument book_i, Section region) {
        String name = book_i != null ? book_i.displayTitle : "";
        String title = null;
        if (region != null) {
            // A locked region is titled "i"; otherwise the title is its own title, or its level
            // number when that title is blank.
            if (region.locked) {
                title = "i";
            } else if (StringUtils.isNotBlank(region.title)) {
                title = region.title;
            } else title = Integer.toString(region.level);
            name = TextFormat.concat(name, " ", title);
        }
        writeLine("<title>" + name + "</title>");
    }

    public final void appendParagraph(FontFaceList items, StringBuilder builder, ApiRequestBuilder url, ViewState vars, int x, String tagName, EnumSet markup, boolean reuseMarkers, AnnotationList notes) {
        String style = tagName;
        closeInnerDiv(builder, vars);
        BookDocument book_i = vars.chapter;
        ContentEntry item = (ContentEntry) items.get(x);
        int i = x;
        // This scans forward from x past items with blank content. The previous verse's
        // annotations are written only if a "v" item or the end of the list comes before any
        // content.
        while (true) {
            if (i >= items.size() || item.type.equals("v")) {
                appendAnnotations(builder, url, vars);
                break;
            }
            if (StringUtils.isNotBlank(item.content)) {
                break;
            }
            i++;
            if (i < items.size()) item = (ContentEntry) items.get(i);
        }
        closeOuterDiv(builder, vars);
        // Aliasing changes tagName only; style keeps the name as passed in, and the "im"/"ip"
        // check below relies on that.
        if (ALIASES.get(tagName) != null) {
            tagName = (String) ALIASES.get(tagName);
        }
        boolean useNoteBox = false;
        if (!markup.contains(MarkerType.POETRY) && !markup.contains(MarkerType.LIST)) {
            // Outside poetry and lists, a "p" becomes "m" while a chapter number is pending.
            // topSpacing is set so the next poetry or list paragraph gets "top-spacing" once.
            if (StringUtils.isNotBlank(vars.chapterNumber) && tagName.equals("p")) {
                tagName = "m";
            }
            vars.topSpacing = true;
        } else {
            if (showVerseNumbers && StringUtils.isNotBlank(vars.bookName)) {
                int next = x + 1;
                if (getEntryType(items, next).equals("v")) {
                    // A verse value longer than one character adds "-vv", e.g. "12"; a single
                    // character such as "7" adds "-v".
                    if (((ContentEntry) items.get(next)).value.length() > 1) {
                        tagName = TextFormat.concat(tagName, "-vv");
                    } else {
                        tagName = TextFormat.concat(tagName, "-v");
                    }
                }
            }
            if (StringUtils.isNotBlank(vars.chapterNumber)) {
                // A pending chapter number replaces the whole tag name, including any "-v" or
                // "-vv" suffix.
                tagName = "m";
            }
            if (vars.topSpacing) {
                tagName = TextFormat.concat(tagName, " top-spacing");
                vars.topSpacing = false;
            }
        }
        // Lines carrying chords in brackets get the chord style
        boolean useChordStyle = (book_i != null && book_i.isSongBook()
                || book_i != null && book_i.getKind() == 8)
                && vars.bookName.contains("[") && vars.bookName.contains("]");
        if (useChordStyle) {
            tagName = TextFormat.concat(tagName, " chord-line");
        }
        ContentEntry indentItem = null;
        String styled = TextFormat.concat(BaseHtmlWriter.LINE_SEPARATOR, openBlockTag(tagName, null));
        // Close the paragraph still waiting to be written
        if (StringUtils.isNotBlank(vars.pendingHtml)) {
            // The pending paragraph is closed and written in front of this one.
            vars.pendingHtml = TextFormat.concat(vars.pendingHtml, "</div>");
        }
        styled = TextFormat.concat(vars.pendingHtml, styled);
        lastBlockClass = tagName;
        // With blank text the opening div is not written yet. It stays in pendingHtml and is put
        // in front of the next paragraph.
        if (StringUtils.isNotBlank(vars.bookName)) {
            if (explanatoryTextBox && !reuseMarkers && (style.equals("im") || style.equals("ip"))) {
                useNoteBox = true;
            }
            // A resource block is opened only if none is open yet.
            if (useNoteBox && !vars.resourceOpen) {
                closeInnerDiv(builder, vars);
                String saveTitle = explanatoryTextCollapsible
                        ? Translator.INSTANCE.translate("Annotation_Notes") : "";
                openResourceBlock(builder, vars, saveTitle, explanatoryTextCollapsible, "study-bible");
            }
            builder.append(styled);
            vars.pendingHtml = "";
            if (vars.styleSheet == ChapterNumberStyle.DROP_CAP && !useNoteBox
                    && StringUtils.isNotBlank(vars.chapterNumber)) {
                // Drop cap number before paragraph;
                if (isChapterNumberShown(book_i)) {
                    builder.append(renderBlock("c-drop", null, vars.chapterNumber));
                    builder.append(" ");
                }

                // The chapter number is consumed even when it is not shown.
                vars.chapterNumber = "";
            }
            // Open a text block only when the paragraph has text besides figures
            String test = vars.bookName;
            if (test.contains("\\fig")) test = test.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
            // Figures alone do not open a text block.
            if (!StringUtils.isBlank(test) && (StringUtils.isNotBlank(vars.verseNumber) || !items.hasVariableFont())) {
                int count = vars.paragraphCount;
                String labelSuffix;
                String name = vars.verseNumber;
                String parentLabel = vars.labelPrefix;
                Annotation annotation = notes.findHighlight(name);
                // At phrase level the label joins prefix and verse with a generated id. Otherwise
                // it is prefix, verse, "+" and the incremented count, e.g. prefix "p", verse "3"
                // and count 1 give "p3+2".
                if (vars.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                    parentLabel = TextFormat.concat(parentLabel, name);
                    String id = vars.nextId();
                    name = VerseLabel.joinWithSeparator(parentLabel, id);
                    openTextBlock(builder, name, annotation, vars);
                } else {
                    count++;
                    labelSuffix = parentLabel + name + "+" + count;
                    vars.paragraphCount = count;
                    openTextBlock(builder, labelSuffix, annotation, vars);
                }
            }
            vars.paragraphOpen = true;
            // Collect keyword entries of glossary books
            if (book_i != null && book_i.isGlossary() && vars.bookName.contains("\\k")) {
                BookModel book_g = vars.book;
                String text = vars.bookName;
                if (keywordPattern == null) {
                    keywordPattern = compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
                }
                Matcher m = keywordPattern.matcher(text);
                if (m.find()) {
                    String cbLabel = m.group(1);
                    Schedule refs = book_g.contentRefs;
                    // The keyword text between \k and \k* is trimmed and becomes the entry key.
                    TextBlock text_block = new TextBlock(cbLabel.trim());
                    refs.entries.add(text_block);
                    ContentEntry header = new ContentEntry("m", "", ((ContentEntry) items.get(x)).content);
                    FontFaceList blockItems = text_block.items;
                    blockItems.add(header);
                    // Items are copied up to the next item containing \k, which starts the next
                    // entry.
                    for (int k = x + 1; k < items.size() && !((ContentEntry) items.get(k)).content.contains("\\k"); k++) {
                        ContentEntry next = (ContentEntry) items.get(k);
                        ContentEntry copy = new ContentEntry();
                        copy.type = next.type;
                        copy.value = next.value;
                        copy.content = next.content;
                        blockItems.add(copy);
                    }
                    // Discard section headings at end of item list;
                    if (blockItems.size() > 0) {
                        indentItem = (ContentEntry) blockItems.get(blockItems.size() - 1);
                    }
                    // Only the last item is checked, so at most one trailing heading is dropped.
                    if (indentItem != null && MarkupEntry.elementsOf(getTextStyleCatalog().findEntry(indentItem.type)).contains(MarkerType.SECTION_HEADING)) {
                        blockItems.remove(indentItem);
                    }
                }
            }
            // Returning here leaves pendingHtml empty once the paragraph has been written.
            return;
        }
        vars.pendingHtml = styled;
    }

    public boolean showScriptureRefs;
    public CallerType footnoteCallerType;
    public ArrayList crossrefChapterNotes;
    public String findFilter;
    public int pageId;
    public boolean isParsing;

    /**
     * Writes the notes as a JavaScript object `var varName = { "idPrefix-index": "html", ... };`
     * followed by initFootnotes(varName). Nothing is written when notes is empty. Settings items
     * are rendered; an Integer is an index into parent.contentRefs.entries.
     */
    public final void appendFootnotes(StringBuilder content, BookModel parent, List notes, String varName, String idPrefix) {
        ViewState viewState = new ViewState();

        // build footnotes
        if (!notes.isEmpty()) {
            BaseHtmlWriter.appendLine(content, "var " + varName + " = {");
            footnoteIndex = 0;

            ApiRequestBuilder requestBuilder = new ApiRequestBuilder(1);

            int retIdx = 0;
            for (Object o : notes) {
                int index;
                String text = null;

                if (o instanceof ReaderSettingsBase) {
                    ReaderSettingsBase item = (ReaderSettingsBase) o;
                    String ret;

                    if (item instanceof DisplaySettings) {
                        ret = writeFootnotes((DisplaySettings) item, requestBuilder, parent, viewState);
                    } else if (item instanceof LayoutSettings) {
                        // Compiled once and never cleared, since it holds no configurable
                        // separator; each match runs from one "\x" marker up to the next one or
                        // the end.
                        if (xrefPattern == null) xrefPattern = compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
                        ret = renderFootnotes(item, requestBuilder, parent, xrefPattern, "xt", viewState);
                    } else {
                        ret = null;
                    }

                    text = renderContent(parent, null, ret, viewState);
                    // Rendered settings items are keyed by the count of entries written so far,
                    // not by their position in notes.
                    index = retIdx;
                } else if (o instanceof Integer) {
                    index = (Integer) o;
                    TextBlock block = parent != null
                            && index < parent.contentRefs.entries.size()
                            ? (TextBlock) parent.contentRefs.entries.get(index)
                            : null;

                    if (block != null) {
                        StringBuilder builder = new StringBuilder();
                        renderItems(block.items, parent, parent != null ? parent.glossarySection() : null, null, builder, requestBuilder);
                        text = builder.toString();
                    } else {
                        // An out-of-range index or a null parent leaves text null, so no entry is
                        // written.
                        index = 0;
                    }
                } else {
                    index = 0;
                }

                // A blank entry writes nothing and does not advance retIdx.
                if (StringUtils.isNotBlank(text)) {
                    // Line breaks are removed and quotes escaped because each note becomes a
                    // one-line JavaScript string literal.
                    String key = text.replaceAll("\\r?\n", "");

                    // 15 is the length of the opening tag `<div class="m">`, which is dropped so
                    // the entry starts with a plain div.
                    if (key.startsWith("<div class=\"m\">")) {
                        key = androidx.concurrent.futures.a_2.j("<div>", key.substring(15));
                    }

                    key = key.replace("\"", "\\\"");
                    key = TextFormat.appendAll(new StringBuilder("    \"").append(idPrefix).append("-").append(index).append("\": \""),
                            key, "\"");
                    retIdx++;
                    // retIdx counts written entries; the comma is left off once it reaches
                    // notes.size().
                    if (retIdx < notes.size()) key = TextFormat.concat(key, ",");
                    content.append(key);
                    content.append(BaseHtmlWriter.LINE_SEPARATOR);
                }
            }

            String lineSeparator = BaseHtmlWriter.LINE_SEPARATOR;
            content.append("};");
            content.append(lineSeparator);
            content.append("");
            content.append(lineSeparator);
            content.append("initFootnotes(" + varName + ");");
            content.append(lineSeparator);
            content.append("");
            content.append(lineSeparator);
        }
    }

    /**
     * Turns scripture references in content into links. Content is returned unchanged when
     * references are turned off, requestBuilder is null, or the text already holds a markdown link
     * or image (the optional "!").
     */
    public final String processScriptureRefs(String content, ApiRequestBuilder requestBuilder, BookModel book, BookDocument section, String html) {
        if (showScriptureRefs && requestBuilder != null) {
            // text that already holds a markdown link is left as it is
            boolean hasLink;
            if (content != null && content.contains("[")) {
                if (linkPattern == null) {
                    linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
                }
                hasLink = linkPattern.matcher(content).find();
            } else {
                hasLink = false;
            }

            if (!hasLink) {
                String prefix = chapterVerseSeparator;
                // The chapter-verse separator is switched for this call only and restored below;
                // each switch clears the cached patterns, so they are rebuilt.
                setChapterVerseSeparator(detectChapterVerseSeparator(content, prefix));

                Pattern pattern = buildWordPattern(book);
                SearchResults results = new SearchResults();
                // The first pass may mark book names as unresolved; the loop below retries each
                // one once for every book name that ends with it.
                results.complete = true;
                content = replaceRefMatches(pattern, content, requestBuilder, results, book, section, html);

                ArrayList list = results.matches;
                if (!list.isEmpty()) {
                    // book names that could not be resolved on the first pass, without duplicates
                    Set set = new HashSet<>();
                    set.addAll(list);
                    list.clear();
                    list.addAll(set);

                    // Setting cancelled keeps the later passes from adding to results.matches,
                    // which is the list being iterated below; adding to it would throw
                    // ConcurrentModificationException.
                    results.cancelled = true;
                    ItemComparator comparator = new ItemComparator(1);

                    for (Object o : list) {
                        String key = (String) o;
                        ArrayList words = new ArrayList<>();

                        // get all book names ending with 'key'
                        for (Object item : book.sections) {
                            BookDocument doc = (BookDocument) item;
                            if (doc.displayTitle.endsWith(key)) words.add(doc.displayTitle);
                            if (doc.separator.endsWith(key)) words.add(doc.separator);

                            // custom book names
                            if (doc.hasCustomPages()) {
                                ArrayList customPages = (ArrayList) doc.getSections();

                                for (Object page : customPages) {
                                    String pageName = (String) page;
                                    if (pageName.endsWith(key)) words.add(pageName);
                                }
                            }
                        }

                        Set refsSet = new HashSet<>();
                        refsSet.addAll(words);
                        words.clear();
                        words.addAll(refsSet);
                        Collections.sort(words, comparator);

                        int index = 0;

                        for (Object word : words) {
                            String ref = (String) word;
                            // Dots are escaped because the name is embedded in a regular
                            // expression.
                            Pattern ref_pattern = buildVerseNumberPattern(ref.replace(".", "\\.") + "|\\w");
                            // Only the last candidate pass links matches that lack a book name to
                            // the carried-over book; on earlier passes they stay unlinked so a
                            // later pass can still catch them.
                            results.complete = index == (words.size() - 1);
                            content = replaceRefMatches(ref_pattern, content, requestBuilder, results, book, section, html);
                            index++;
                        }
                    }
                }

                // restore the separator
                setChapterVerseSeparator(prefix);
                return content;
            }
        }
        return content;
    }

    /**
     * The pattern must supply groups 1 to 13 as used here: 1 leading text, 2 book name, 3 to 8 the
     * chapter-and-verse form with an optional end chapter and verse, 9 to 12 the chapter with a
     * verse list or chapter range, 13 trailing text. Every reference found is added to
     * results.snippets.
     */
    public final String replaceRefMatches(Pattern pattern, String content, ApiRequestBuilder requestBuilder, SearchResults results, BookModel parent, BookDocument section, String html) {
        ArrayList list = results.snippets;
        Matcher matcher = pattern.matcher(content);
        StringBuffer buf = new StringBuffer(content.length());
        // the book of the previous reference carries over to following matches
        String bookName;
        if (section != null) {
            bookName = section.pageLabel;
        } else {
            bookName = "";
        }

        while (matcher.find()) {
            boolean numberOnly = StringUtils.isAllDigits(matcher.group(0));
            String chapter = matcher.group(2);
            String previousBook;

            if (!numberOnly) {
                if (StringUtils.isNotBlank(chapter)) {
                    // A book matches by full name, abbreviation, abbreviation plus ".", or a
                    // custom name, ignoring case.
                    bookName = null;

                    for (Object o : parent.sections) {
                        BookDocument bookDocument = (BookDocument) o;
                        if (chapter.equalsIgnoreCase(bookDocument.displayTitle)
                                || chapter.equalsIgnoreCase(bookDocument.separator)
                                || chapter.equalsIgnoreCase(bookDocument.separator + ".")) {
                            bookName = bookDocument.pageLabel;
                            break;
                        }

                        // support custom book names
                        if (bookDocument.hasCustomPages()) {
                            ArrayList customBookNames = (ArrayList) bookDocument.getSections();

                            for (Object name : customBookNames) {
                                String customBookName = (String) name;

                                if (chapter.equalsIgnoreCase(customBookName)) {
                                    bookName = bookDocument.pageLabel;
                                    break;
                                }
                            }
                        }
                    }

                    // As a last resort the text itself is taken as the book when html is set and
                    // parent has a section by that name.
                    if (bookName == null
                            && StringUtils.isNotBlank(html)
                            && parent.hasSection(chapter)) {
                        bookName = chapter;
                    }

                    // On the first pass only, a name that is the ending of more than one book's
                    // full name or abbreviation counts as ambiguous: it is left unlinked and
                    // recorded in results.matches for processScriptureRefs to retry.
                    if (!results.cancelled) {
                        int i = 0;

                        for (Object o : parent.sections) {
                            BookDocument bookDocument = (BookDocument) o;
                            if (bookDocument.displayTitle.endsWith(chapter) || bookDocument.separator.endsWith(chapter)) {
                                ++i;
                            }
                        }

                        if (i > 1) {
                            bookName = null;
                        }

                        if (bookName == null) {
                            results.matches.add(chapter);
                        }
                    }
                    previousBook = null;
                } else if (results.complete) {
                    previousBook = bookName;
                    chapter = "";
                } else {
                    previousBook = bookName;
                    bookName = null;
                }
            } else {
                previousBook = bookName;
                bookName = null;
            }

            if (bookName != null) {
                // A non-blank book text gets a trailing space before the numbers.
                chapter = StringUtils.isBlank(chapter) ? "" : TextFormat.concat(chapter, " ");
                String str = matcher.group(1);
                if (str == null) str = "";

                String after = matcher.group(13);
                if (after == null) after = "";
                String replacement;

                if (matcher.group(3) != null) {
                    String chapterText = matcher.group(4);
                    String verseText = matcher.group(5);
                    String rangeText = matcher.group(6);
                    String endChapterText = matcher.group(7);
                    String endVerseText = matcher.group(8);
                    int chapterNumber = StringUtils.parseIntSafe(chapterText);
                    int endChapter = StringUtils.parseIntSafe(endChapterText);

                    ScriptureReference ref = new ScriptureReference(bookName, chapterNumber, verseText);
                    ref.endChapter = endChapter;
                    ref.setEndVerse(endVerseText);
                    list.add(ref);

                    String separator = chapterVerseSeparator;
                    StringBuilder builder = new StringBuilder();
                    builder.append(str);
                    builder.append(chapter);
                    builder.append(chapterText);
                    builder.append(separator);
                    builder.append(verseText);
                    androidx.concurrent.futures.a_2.w(builder, rangeText, endChapterText, separator, endVerseText);
                    String text = builder.append(after).toString();
                    replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                } else if (matcher.group(9) != null) {
                    String last;
                    String verse = matcher.group(10);
                    int beforeVerse;

                    // An unparsable verse is retried after Clock.normalizeDigits; the result is 0
                    // when that is blank or still fails.
                    try {
                        beforeVerse = Integer.parseInt(verse);
                    } catch (NumberFormatException e) {
                        last = Clock.normalizeDigits(verse);

                        if (StringUtils.isNotBlank(last)) {
                            try {
                                beforeVerse = Integer.parseInt(last);
                            } catch (NumberFormatException ex) {
                                beforeVerse = 0;
                            }
                        } else {
                            beforeVerse = 0;
                        }
                    }

                    String rangeVerse = matcher.group(11);
                    if (rangeVerse == null) rangeVerse = "";

                    // a non-breaking hyphen counts as the plain hyphen separator
                    if (rangeVerse.equals("\u2011") && verseRangeSeparator.equals("-")) rangeVerse = "-";

                    String afterVerse = matcher.group(12);
                    int chapterCount = BibleBooks.getChapterCount(bookName);
                    // A book with one chapter has no chapter number, so the number after the name
                    // becomes the verse part and the chapter is fixed at 1. With "-" as the range
                    // separator, "3-5" becomes chapter 1, verses "3-5".
                    if (chapterCount == 1) {
                        if (afterVerse != null) {
                            if (rangeVerse.equals(verseRangeSeparator)) {
                                verse = TextFormat.concat(verse, rangeVerse, afterVerse);
                            } else {
                                verse = afterVerse;
                            }
                        }

                        afterVerse = verse;
                        verse = "";
                        beforeVerse = 1;
                    }

                    // Without a verse part the link points to the whole chapter.
                    if (afterVerse == null) {
                        ScriptureReference ref = new ScriptureReference(bookName, beforeVerse, "");
                        list.add(ref);
                        String text = str + chapter + verse + after;
                        replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                    } else if (rangeVerse.equals(chapterRangeSeparator) && chapterCount > 1) {
                        String test = TextFormat.concat(verse, chapterRangeSeparator, afterVerse);

                        if (chapterRangePattern == null) {
                            String sep = chapterRangeSeparator;
                            // With "-" the character class also accepts the non-breaking hyphen;
                            // numbers have one to three digits, and a right-to-left mark may come
                            // before the separator.
                            if (sep.equals("-")) sep = sep.concat("\\u2011");
                            chapterRangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + sep + "](\\d{1,3}))?");
                        }

                        Matcher matcher2 = chapterRangePattern.matcher(test);
                        // Matches are counted first so the trailing text can be attached to the
                        // last link; reset() then rescans from the start.
                        int i = 0;

                        while (matcher2.find()) {
                            ++i;
                        }

                        matcher2.reset();
                        replacement = "";
                        boolean bool2 = true;
                        int k = 0;

                        while (matcher2.find()) {
                            String range = matcher2.group(1);
                            String until = matcher2.group(2);
                            boolean rtl = content.contains("\u200f");
                            String n;

                            if (until != null) {
                                if (rtl) n = range + "\u200f" + chapterRangeSeparator + until;
                                else n = TextFormat.concat(range, chapterRangeSeparator, until);
                            } else {
                                n = range;
                            }

                            ScriptureReference ref = new ScriptureReference();
                            ref.rangeEnd = -1;
                            ref.assign(null, bookName, range, "");
                            ref.endChapter = StringUtils.parseDigitsInt(until);

                            String url = buildVerseLink(parent, ref, requestBuilder);
                            list.add(ref);

                            // Only the first link carries the leading text and the book name;
                            // later ones show just their numbers.
                            if (bool2) {
                                test = TextFormat.concat(str, TextFormat.concat(chapter, n));
                                if (k == i - 1) test = TextFormat.concat(test, after);
                                replacement = buildLink(url, test, html);
                                bool2 = false;
                            } else {
                                if (k == i - 1) n = TextFormat.concat(n, after);
                                replacement = replacement + verseListSeparator + " " + buildLink(url, n, html);
                            }

                            ++k;
                        }
                    } else if (rangeVerse.equals(chapterVerseSeparator) || chapterCount == 1) {
                        if (cachedPattern == null) {
                            String sep = verseRangeSeparator;
                            if (sep.equals("-")) sep = sep.concat("\\u2011");
                            cachedPattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + sep + "](\\d{1,3}))?");
                        }

                        Matcher m = cachedPattern.matcher(afterVerse);
                        int mTry = 0;
                        while (m.find()) {
                            mTry++;
                        }

                        m.reset();
                        replacement = "";
                        boolean bool2 = true;
                        int k = 0;

                        while (m.find()) {
                            String range = m.group(1);
                            String until = m.group(2);
                            boolean rtl = content.contains("\u200f");

                            if (until != null) {
                                // In right-to-left text a right-to-left mark goes before the
                                // separator, which keeps the range in reading order.
                                if (rtl) range = range + "\u200f" + verseRangeSeparator + until;
                                else range = TextFormat.concat(range, verseRangeSeparator, until);
                            }

                            ScriptureReference ref = new ScriptureReference(bookName, beforeVerse, range);
                            String url = buildVerseLink(parent, ref, requestBuilder);

                            list.add(ref);

                            if (bool2) {
                                // When verse is blank (the one-chapter case) the range follows the
                                // book with a space; otherwise the chapter-verse separator joins
                                // them.
                                String anc = (chapter + verse).trim();

                                if (StringUtils.isNotBlank(range)) {
                                    if (content.contains("\u200f")) anc = TextFormat.concat(anc, "\u200f"); // force RTL ref

                                    if (StringUtils.isBlank(verse)) {
                                        anc = (anc + " " + range).trim();
                                    } else {
                                        anc = TextFormat.concat(anc, chapterVerseSeparator, range);
                                    }
                                }

                                anc = TextFormat.concat(str, anc);
                                if (k == mTry - 1) anc = TextFormat.concat(anc, after);
                                replacement = buildLink(url, anc, html);
                                bool2 = false;
                            } else {
                                if (k == mTry - 1) range = TextFormat.concat(range, after);
                                replacement = replacement + verseListSeparator + " " + buildLink(url, range, html);
                            }

                            ++k;
                        }
                    } else {
                        // Other separators are not linked.
                        replacement = matcher.group(9); // show the exact reference as plain text
                    }
                } else {
                    // A match that fits neither form is removed.
                    replacement = "";
                }

                // quoteReplacement keeps any "$" or "\" in the link markup from being read as
                // group references.
                matcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
                previousBook = bookName;
            } else if (numberOnly && StringUtils.isNotBlank(previousBook)) {
                // a bare number is a chapter of the previous book
                int n = StringUtils.parseDigitsInt(matcher.group(0));
                String replacement;

                // A bare number is linked only if it does not exceed the chapter count of the
                // carried-over book; otherwise the match becomes html when that is not blank, or
                // else stays as written.
                if (n <= BibleBooks.getChapterCount(previousBook)) {
                    ScriptureReference ref = new ScriptureReference(previousBook, n, "");
                    list.add(ref);
                    String text = Integer.toString(n);
                    replacement = buildLink(buildVerseLink(parent, ref, requestBuilder), text, html);
                } else {
                    replacement = StringUtils.isNotBlank(html) ? html : matcher.group(0);
                }

                matcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(buf, Matcher.quoteReplacement(StringUtils.isNotBlank(html) ? html : matcher.group(0)));
            }

            // The book carries over to the next match only after a linked match; after an
            // unresolved book name it becomes null.
            bookName = previousBook;
        }

        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * The pattern caches are cleared unconditionally, so patterns are rebuilt for this book even
     * when the separators stay the same.
     */
    public final void loadSettings(BookModel parent, BookDocument section) {
        cachedWordPattern = null;
        cachedPattern = null;
        chapterRangePattern = null;

        if (parent != null) {
            SettingsList values = parent.features;
            showScriptureRefs = values.getBoolean("show-scripture-refs");
            setChapterVerseSeparator(values.getString("ref-chapter-verse-separator", ":"));
            setVerseRangeSeparator(values.getString("ref-verse-range-separator", "-"));
            chapterRangeSeparator = values.getString("ref-chapter-range-separator", "\u2014");
            verseListSeparator = values.getString("ref-verse-list-separator", ",");
            referencePrefix = values.getString("ref-extra-material", "");
            showFootnotes = values.getBoolean("show-footnotes");
            String type = values.getString("footnote-caller-type", "");
            footnoteCallerType = type != null ? (CallerType) CallerType.byValue.get(type) : null;

            footnoteCallerSymbol = values.getString("footnote-caller-symbol", "default");
            bookmarks = splitReferences(footnoteCallerSymbol);

            crossrefsInline = values.getBoolean("show-cross-refs");
            type = values.getString("crossref-caller-type", "");
            crossrefCallerType = type != null ? (CallerType) CallerType.byValue.get(type) : null;
            crossrefCallerSymbol = values.getString("crossref-caller-symbol", "default");
            crossrefChapterNotes = splitReferences(crossrefCallerSymbol);
            explanatoryTextBox = values.getBoolean("study-bible-explanatory-text-box");
            explanatoryTextCollapsible = values.getBoolean("study-bible-explanatory-text-collapsible");

            // The "|"-separated list is sorted and regex-escaped so it can be embedded as an
            // alternation.
            if (StringUtils.isNotBlank(referencePrefix)) {
                // sorted alternatives, escaped for use in a regular expression
                StringBuilder buf = new StringBuilder();
                ArrayList list = StringUtils.splitOn(referencePrefix, '|', false);
                Collections.sort(list, new ItemComparator(0));

                for (Object o : list) {
                    String s = (String) o;
                    if (buf.length() > 0) buf.append("|");
                    buf.append(s);
                }
                referencePrefix = buf.toString();
                // Backslashes must be escaped first; done later, this step would double the
                // backslashes the following replacements add.
                referencePrefix = referencePrefix.replace("\\", "\\\\");
                referencePrefix = referencePrefix.replace("+", "\\+");
                referencePrefix = referencePrefix.replace(".", "\\.");
                referencePrefix = referencePrefix.replace("?", "\\?");
                referencePrefix = referencePrefix.replace("*", "\\*");
                referencePrefix = referencePrefix.replace("^", "\\^");
                referencePrefix = referencePrefix.replace("$", "\\$");
                referencePrefix = referencePrefix.replace("(", "\\(");
                referencePrefix = referencePrefix.replace(")", "\\)");
                referencePrefix = referencePrefix.replace("[", "\\[");
                referencePrefix = referencePrefix.replace("]", "\\]");
            }

            boolean defaultValue = isSettingEnabled("show-verse-numbers");
            // A section's own show-verse-numbers value, when present, takes precedence over the
            // book-wide setting.
            showVerseNumbers = section != null ? StringUtils.toBooleanOr(section.getVersionInfo().getString("show-verse-numbers", ""), defaultValue) : defaultValue;
        }

        // Runs even when parent is null.
        setQuoteMarks(parent);
    }

    /**
     * Must not be null. A new value clears the three cached patterns because they are built from
     * the separators; an equal value keeps them.
     */
    public final void setChapterVerseSeparator(String sepA) {
        if (!sepA.equals(chapterVerseSeparator)) {
            chapterVerseSeparator = sepA;

            cachedWordPattern = null;
            cachedPattern = null;
            chapterRangePattern = null;
        }
    }

    /**
     * Must not be null; a new value clears the cached patterns, as for the chapter-verse
     * separator.
     */
    public final void setVerseRangeSeparator(String sepB) {
        if (!sepB.equals(verseRangeSeparator)) {
            verseRangeSeparator = sepB;

            cachedWordPattern = null;
            cachedPattern = null;
            chapterRangePattern = null;
        }
    }

    public String document;
    /**
     Entries rendered side by side in verse-by-verse mode.
     */
    public MediaExportHandler[] footerEntries;
    public boolean exportMode;
    public ReaderSettings readerSettings;

    public final void openResourceBlock(final StringBuilder builder,
                                     final ViewState state,
                                     final String closeQuotes,
                                     final boolean collapsible,
                                     final String bool) {
        // Does nothing while a resource block is open, so repeated calls write one header until
        // resourceOpen is reset.
        if (!state.resourceOpen) {
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            // The block, collapsible and content elements opened here are not closed in this
            // method.
            builder.append(openBlockTag("resource-block " + bool + "-block", null));
            if (collapsible) {
                final String cursorLeftAdvanced = "resource-collapsible-button " + bool + "-collapsible-button";
                builder.append("<button class=\"");
                androidx.concurrent.futures.a_2.w(builder, "collapsible-button", " ", cursorLeftAdvanced, "\">");
                builder.append(closeQuotes);
                builder.append("</button>");
                builder.append(openBlockTag("collapsible-element", null));
                collapsibleEnabled = true;
            }
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append(openBlockTag("resource-content " + bool + "-content", null));
            state.resourceOpen = true;
            // A collapsible block shows its title in the button, so the separate title label is
            // written only for non-collapsible blocks with a non-blank title.
            if (!collapsible && StringUtils.isNotBlank(closeQuotes)) {
                builder.append(renderBlock(androidx.concurrent.futures.a_2.k("resource-title ", bool, "-title"), null, closeQuotes));
            }
        }
    }

    public final void openTextBlock(final StringBuilder builder,
                                     final String id,
                                     final Annotation annotation,
                                     final ViewState state) {
        String parseDigitsInt = "txs";
        switch (com.bumptech.glide.EnumOrdinal.a(this.format)) {
            case 0:
                // Reader text (not a selector popup) has the "seltxt" class, which makes it
                // selectable; an annotation further prepends its style and appends " hlp".
                if (!selectorMode) {
                    parseDigitsInt = "txs seltxt";
                }
                androidx.concurrent.futures.a_2.w(builder, "<div id=\"", id, "\" class=\"",
                        annotation != null
                                ? androidx.concurrent.futures.a_2.f(annotation.color, parseDigitsInt, " hlp")
                                : parseDigitsInt);
                builder.append("\">");
                state.spanOpen = true;
                break;

            case 1:
                androidx.concurrent.futures.a_2.w(builder, "<div id=\"", id, "\" class=\"", "txs");
                builder.append("\">");
                state.spanOpen = true;
                break;

            case 2:
                // In this mode a div is written only for ids with a lookup result; otherwise
                // spanOpen reports that no div was opened.
                if ((state.hasResults() ? state.results.findItem(id) : null) != null) {
                    // The id is prefixed and its "=" replaced, so "3=16" becomes "T3-16".
                    final String str = "T" + id.replace("=", "-");
                    builder.append("<div id=\"");
                    builder.append(str);
                    builder.append("\" class=\"");
                    androidx.concurrent.futures.a_2.w(builder, "txs", "", "\"", "");
                    builder.append(">");
                    state.spanOpen = true;
                    break;
                } else {
                    state.spanOpen = false;
                    break;
                }

            default:
                break;
        }
    }

    /**
     Chooses the quote characters by the book's style.
     */
    public final void setQuoteMarks(final BookModel book) {
        // Quote styles use the opening marks, others the closing marks; footerText is the same set
        // plus the ASCII double quote, and closingBrackets does not depend on the style.
        if (book != null && book.defaultStyle.isRightToLeft()) {
            footerText = "\u2018\u201c\u00bb\u203a" + "\"";
            closeTag = "\u2018\u201c\u00bb\u203a";
            closingBrackets = ")]";
        } else {
            footerText = "\u2019\u201d\u00bb\u203a" + "\"";
            closeTag = "\u2019\u201d\u00bb\u203a";
            closingBrackets = ")]";
        }
    }

    public final void writeVerseByVerse(final StringBuilder builder,
                                      final ApiRequestBuilder pi,
                                      final ViewState state) {
        if (state.sectionPending) {
            // Cleared first so the annotations and the verse-by-verse block are written once per
            // pending section.
            state.sectionPending = false;
            appendAnnotations(builder, pi, state);
            if (state.verseByVerse) {
                closeOuterDiv(builder, state);
                if (footerEntries != null && footerEntries.length > 0) {
                    openDiv(builder, "verse-by-verse-block");
                    int i = 1;
                    for (final MediaExportHandler pair : footerEntries) {
                        if (pair != null && pair.hasSource()) {
                            final String verseCaller = TextFormat.format(i, "verse-by-verse-verse verse-by-verse-");
                            final String filter = state.verseNumber;
                            final BookDocument chapter = state.chapter;
                            final Section verse = state.verse;
                            final ScriptureReference vr0 = resolveReference(chapter, verse, pair, filter);
                            ScriptureReference vr1;
                            // The column is skipped only when the filter is "1" and both verse 1
                            // and verse 2 resolve to a reference starting at verse 0; vr1 is
                            // resolved only when the earlier checks have not already decided the
                            // outcome.
                            if (vr0 == null || filter == null || !filter.equals("1") || vr0.startVerse() != 0 ||
                                    (vr1 = resolveReference(chapter, verse, pair, "2")) == null || vr1.startVerse() != 0) {
                                Section section2 = (Section) pair.source;
                                if (vr0 != null) {
                                    // When the reference points to another chapter, that page
                                    // replaces the source section, and the page viewer, if set, is
                                    // asked to load it.
                                    if (vr0.startChapter != section2.level) {
                                        section2 = ((BookDocument) pair.host).findPage(vr0.startChapter);
                                        final BookModel book = (BookModel) pair.controller;
                                        final BookDocument chapter2 = (BookDocument) pair.host;
                                        final DataManager view = displayMode;
                                        if (view != null) {
                                            view.loadChapter(book, chapter2, section2, false);
                                        }
                                    }
                                }
                                String string = vr0 != null ? vr0.formatVerses() : filter;
                                // Parsed as a range only when it holds a hyphen; single verses are
                                // compared as plain strings first.
                                VerseRange localVerseRange = string != null && string.contains("-") ? new VerseRange(string) : null;
                                openDiv(builder, verseCaller);
                                // Scanning resumes at pair.mediaType, which is written back when a
                                // matched run ends, so later sections continue through the same
                                // source section instead of starting over.
                                int startIndex = pair.mediaType;
                                boolean lineOpen = false;
                                // Only a scan starting at the first entry lets paragraph or "d"
                                // entries before the first verse number count for verse "0" or
                                // "1"; the first verse number turns this off.
                                boolean setVerse = startIndex <= 0;
                                for (; startIndex < section2.getEntries().size(); startIndex++) {
                                    final ContentEntry bd0 = (ContentEntry) section2.getEntries().get(startIndex);
                                    final String markerType = bd0.type;
                                    final String content = bd0.value;
                                    AbstractCollection markers = MarkupEntry.elementsOf(getTextStyleCatalog().findEntry(markerType));
                                    // A blank entry right after matched content keeps the run
                                    // going rather than ending it.
                                    boolean writeVerse = lineOpen && !StringUtils.isNotBlank(content);
                                    final MarkerType PARAGRAPH = MarkerType.PARAGRAPH;
                                    if (!writeVerse && markers.contains(MarkerType.VERSE_NUMBER)) {
                                        if (content.equals(string)) {
                                            writeVerse = true;
                                        } else if (content.contains("-")) {
                                            // When the target is a single verse, the target must
                                            // cover the ranged verse number; the parsed target is
                                            // then kept, so later ranged entries only need to
                                            // overlap it.
                                            final VerseRange contentRange = new VerseRange(content);
                                            if (localVerseRange == null) {
                                                localVerseRange = new VerseRange(string);
                                                writeVerse = localVerseRange.covers(contentRange);
                                            } else {
                                                writeVerse = contentRange.overlaps(localVerseRange);
                                            }
                                        } else if (localVerseRange != null) {
                                            // A single verse number matches a ranged target only
                                            // if its own range covers the whole target.
                                            writeVerse = new VerseRange(content).covers(localVerseRange);
                                        }
                                        setVerse = false;
                                    } else if (string != null && (string.equals("0") || string.equals("1")) && setVerse
                                            && (markers.contains(PARAGRAPH) || markerType.equals("d"))) {
                                        writeVerse = true;
                                    }
                                    if (writeVerse) {
                                        // Section headings are dropped unless the marker is "d",
                                        // and blank lines are always dropped, but both still count
                                        // as matched and keep the run open.
                                        if ((!markers.contains(MarkerType.SECTION_HEADING) || markerType.equals("d"))
                                                && !markers.contains(MarkerType.BLANK_LINE)) {
                                            if (markers.contains(PARAGRAPH)
                                                    || markers.contains(MarkerType.POETRY)
                                                    || markers.contains(MarkerType.LIST)) {
                                                // Paragraph, poetry and list markers close the
                                                // current column div and open another with the same
                                                // class, so each starts its own block.
                                                androidx.concurrent.futures.a_2.v(builder, "</div><div class=\"", verseCaller, "\">");
                                            }
                                            if (StringUtils.isNotBlank(bd0.content)) {
                                                builder.append(renderMarkup((BookModel) pair.controller, (BookDocument) pair.host, bd0.content, pi, state));
                                            }
                                        }
                                        lineOpen = true;
                                    } else if (lineOpen) {
                                        pair.mediaType = startIndex;
                                        break;
                                    }
                                }
                                builder.append("</div>");
                            }
                        }
                        // Counted for every entry, including null or skipped ones, so each column
                        // class number stays tied to the entry's position in footerEntries.
                        i++;
                    }
                    builder.append("</div>");
                }
                builder.append("</div>");
                // Alternates between 1 and 2: 1 becomes 2, 2 becomes 1, and 0 becomes 1.
                state.columns = (state.columns % 2) + 1;
            } else if (state.paragraphOpen) {
                closeOuterDiv(builder, state);
            }
            // Read before appendSectionContent, which may change paragraphOpen; a paragraph div is
            // reopened only if one was open beforehand.
            final boolean writeParagraphOpen = state.paragraphOpen;
            if (appendSectionContent(InsertPosition.AFTER, builder, pi, state) && writeParagraphOpen) {
                openDiv(builder, "p");
                state.paragraphOpen = true;
            }
        }
    }

    /**
     Appends a label followed by a space when enabled for the given book.
     */
    public final void writeLabelIfEnabled(
            final StringBuilder output,
            final BookDocument book,
            final String crossrefSource,
            final String crossrefTarget) {
        // The label class comes from crossrefTarget and its text from crossrefSource, matching
        // renderLabel's use elsewhere with class first and text third.
        if (isChapterNumberShown(book)) {
            output.append(renderBlock(crossrefTarget, null, crossrefSource));
            output.append(" ");
        }
    }

    /**
     Formats the footnote markers of the given content.
     @param off Content holding the markers.
     @param imbricate Request context passed on to the formatter.
     @param book Actual publication (not only container).
     @param state Snapshot of formatting.
     @return The formatted markup.
     */
    public final String writeFootnotes(final DisplaySettings off,
                                        final ApiRequestBuilder imbricate,
                                        final BookModel book,
                                        final ViewState state) {
        // Compiled on first use and reused. Each match is a backslash marker, f plus letters or xt
        // with an optional "*", and its text up to the next \f, \xt or the end; "\fr 1:2 \ft note"
        // gives matches for "fr" and "ft".
        if (footnotePattern2 == null) {
            footnotePattern2 = compilePattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
        }
        return renderFootnotes(off, imbricate, book, footnotePattern2, "ft", state);
    }

    public String chapterVerseLabelCache;
    public String chapterTitleCache;

    /**
     * Writes the page CSS into htmlBuffer. Font faces come first, then the settings rules adjusted
     * for direction, size and enabled features, then fixed rules, one set of classes per note,
     * and, in verse-by-verse mode, one rule per extra panel. Besides writing to the buffer, it
     * changes the settings body rule (restored at the end), every note's settings and the
     * verse-by-verse rules in settings.styleSheet.
     */
    public final void appendStyles(StringBuilder htmlBuffer, BookModel bookModel, BookDocument section) {

        // Font faces are written first, ahead of every rule in the buffer.
        writeFontFaces(this.settings.speechSettings, "", htmlBuffer);

        ViewerSettings defaultStyle = bookModel != null ? bookModel.defaultStyle : null;
        // Section flags replace the book default only when section.flags.enabled is false. With a
        // null section or enabled flags, the book default applies. The same test picks the text
        // size at 110.
        ViewerSettings currStyle = (section != null && !section.flags.enabled) ? section.flags : null;
        ViewerSettings style = currStyle != null ? currStyle : defaultStyle;

        Stylesheet stylesheet = this.settings.styleSheet;
        CssRule bodyStyle = stylesheet.findRule("body");

        if (bodyStyle != null && style != null) {
            String s = bodyStyle.declarations.getValue("direction");
            TextDirection currentDirection = TextDirection.fromLabel(s);
            TextDirection newDirection = style.direction;
            // The stylesheet is taken as written for the direction named in its body rule. When
            // that matches the wanted direction, stylesheet stays this.settings.styleSheet and
            // nothing is mirrored.
            if (currentDirection != newDirection) {
                // we need to flip everything!
                stylesheet = new Stylesheet(this.settings.styleSheet);
                for (CssRule rule : stylesheet) {
                    Declarations decs = rule.declarations;
                    // Both paddings are read before either is written, so the swap never reads a
                    // value it has just overwritten. A missing side clears the other one:
                    // padding-left: 10px alone becomes padding-right: 10px with no padding-left.
                    String paddingLeft = decs.getValue("padding-left");
                    String paddingRight = decs.getValue("padding-right");
                    if (paddingRight != null)
                        rule.setDeclaration("padding-left", paddingRight);
                    else
                        rule.removeDeclaration("padding-left");
                    if (paddingLeft != null)
                        rule.setDeclaration("padding-right", paddingLeft);
                    else
                        rule.removeDeclaration("padding-right");
                    // Only the exact strings "left" and "right" swap, since equals is
                    // case-sensitive. Center, justify and any other value stay as they are.
                    String textAlign = decs.getValue("text-align");
                    if (textAlign != null) {
                        if (textAlign.equals("left"))
                            rule.setDeclaration("text-align", "right");
                        else if (textAlign.equals("right"))
                            rule.setDeclaration("text-align", "left");
                    }
                    String floatSide = decs.getValue("float");
                    if (floatSide != null) {
                        if (floatSide.equals("left"))
                            rule.setDeclaration("float", "right");
                        else if (floatSide.equals("right"))
                            rule.setDeclaration("float", "left");
                    }
                }
            }
        }

        String backgroundColorUsed = null;
        // The body rule is looked up again because after a flip, stylesheet is a different object
        // from this.settings.styleSheet. Without a flip it is the same object, so the edits below
        // land on the settings' own body rule.
        bodyStyle = stylesheet.findRule("body");
        if (bodyStyle != null) {
            if (style != null) {
                bodyStyle.setDeclaration("direction", style.direction.label);
                String fontName = bookModel.getFontName(section);
                if (StringUtils.isNotBlank(fontName)) {
                    bodyStyle.setDeclaration("font-family", fontName);
                }
            }
            // backgroundColor overrides the body colour only for this call. The earlier value is
            // kept so that it can be put back at the end.
            if (this.backgroundColor != null) {
                backgroundColorUsed = bodyStyle.declarations.getValue("background-color");
                bodyStyle.setDeclaration("background-color", this.backgroundColor);
            }
            // Display mode 2 drops the body font size here and strips direction declarations at
            // 285.
            if (format == 2) {
                bodyStyle.removeDeclaration("font-size");
            }
            else if (bookModel != null) {
                int maxPixels = computeScaledWidth(bookModel, section);
                bodyStyle.setDeclaration("font-size", maxPixels + "px");
                // and adjust line-height to reflect currently chosen language and typeface
                ViewerSettings firstLanguageSettings = this.book.getFirstBook().defaultStyle;
                ViewerSettings thisLanguageSettings = bookModel.defaultStyle;

                int currentTextSize = thisLanguageSettings.maxTextSize;
                if (section != null && !section.flags.enabled) {
                    ViewerSettings style_ = section.flags;
                    currentTextSize = style_.maxTextSize;
                }

                // Scales the line width by this book's text size over the first book's. With
                // maxLineWidth 120, size 24 and first size 20, this gives 144. With 17 over 20 it
                // gives 102, because the cast truncates. A first-book size of 0 makes the double
                // division Infinity or NaN, which casts to Integer.MAX_VALUE or 0.
                int lineHeight = (int)(this.settings.maxLineWidth * ((double)currentTextSize / (double) firstLanguageSettings.maxTextSize));
                // When the result is exactly 120, no line-height is written and any existing
                // declaration is left as it is.
                if (lineHeight != 120) {
                    bodyStyle.setDeclaration("line-height", lineHeight + "%");
                }
            }
        }

        LanguageList availableFontList = this.settings.fontRegistry;

        String preset = this.settings.getPresetName();
        int pane = 1;
        // pane is 2 only in display mode 3 and goes to every main-rule and panel-rule render.
        if (format == 3)
            pane = 2;
        Stylesheet mergedStyle = new Stylesheet();
        Stylesheet defaultFontStyle = defaultStyle != null ? defaultStyle.getFontSettings() : null;
        Stylesheet currentFontStyle = currStyle != null ? currStyle.getFontSettings() : null;

        for (CssRule currentRule : stylesheet) {

            // get rule line
            String rule = currentRule.selector;

            // if this feature is the screen UI, ignore it
            boolean isUiStyle = currentRule.isUi();
            // UI rules and rules with a blank selector never reach mergedStyle, so they are not
            // rendered.
            if (isUiStyle || !StringUtils.isNotBlank(rule))
                continue;

            // get the various rules corresponding to this named style
            CssRule defFont = defaultFontStyle != null ? defaultFontStyle.findRule(rule) : null;
            CssRule currentFont = currentFontStyle != null ? currentFontStyle.findRule(rule) : null;
            // A rule is merged only when the default or current font settings have a rule with the
            // same selector. Otherwise the stylesheet rule object itself is added.
            if (currentFont != null || defFont != null) {
                mergedStyle.add(Stylesheet.merge(currentRule, defFont, currentFont));
            }
            else {
                mergedStyle.add(currentRule);
            }
        }

        if (format != 1) {

            // we're not showing a selected passage, so remove the "div.selected" rule
            CssRule selectedStyle = mergedStyle.findRule("div.selected");
            if (selectedStyle != null) {
                mergedStyle.remove(selectedStyle);
                mergedStyle.rulesByName.remove(selectedStyle.selector);
            }
        }

        if (!this.highlightWords) {
            // word highlighting is off, so remove the span.wj style
            CssRule jesusStyle = mergedStyle.findRule("span.wj");
            if (jesusStyle != null) {
                mergedStyle.remove(jesusStyle);
                mergedStyle.rulesByName.remove(jesusStyle.selector);
            }
        }

        if (!isSettingEnabled("audio-highlight-phrase")) {
            // audio highlight phrase is disabled so remove the .highlighting span style
            CssRule highlightStyle = mergedStyle.findRule("highlighting");
            if (highlightStyle != null) {
                mergedStyle.remove(highlightStyle);
                mergedStyle.rulesByName.remove(highlightStyle.selector);
            }
        }

        if (isSettingEnabled("video-full-screen-width")) {

            // look up the body.whatever rule to copy the margins to the video block
            CssRule bodyModeRule = mergedStyle.findRule("body.".concat(this.viewMode(section)));
            if (bodyModeRule != null) {

                Declarations bodyModeRuleDec = bodyModeRule.declarations;
                String leftMargin = bodyModeRuleDec.getValue("margin-left");
                String rightMargin = bodyModeRuleDec.getValue("margin-right");

                CssRule videoRule = mergedStyle.findRule("div.video-block");
                if (videoRule != null) {
                    if (StringUtils.isNotBlank(leftMargin)) {
                        videoRule.setDeclaration("margin-left", "-" + leftMargin);
                    }
                    if (StringUtils.isNotBlank(rightMargin)) {
                        videoRule.setDeclaration("margin-right", "-" + rightMargin);
                    }
                }
            }
        }

        if (isSettingEnabled("show-chapter-next-previous-buttons") && this.settings.paneMode == PaneMode.SINGLE_PANE && BookDocument.hasLanguage(section) && !BookDocument.isQuiz(section)) {
            // add 60px to the bottom margin of the body rule
            String styleName = "body.".concat(viewMode(section));
            CssRule origRule = mergedStyle.findRule(styleName);
            if (origRule != null) {
                CssRule newRule = new CssRule(origRule);
                String marginBottom = newRule.declarations.getValue("margin-bottom");
                // The original unit is dropped and px is always written, so a parsed 20 becomes
                // 80px. The copy replaces the original rule in mergedStyle rather than sitting
                // beside it.
                int amt = StringUtils.parseFirstInt(marginBottom);
                amt = amt + 60;
                newRule.setDeclaration("margin-bottom", amt + "px");
                CssRule origRuleAgain = mergedStyle.findRule(styleName);
                if (origRuleAgain != null) {
                    mergedStyle.remove(origRuleAgain);
                    mergedStyle.rulesByName.remove(origRuleAgain.selector);
                }
                mergedStyle.add(newRule);
            }
        }

        // This pass walks stylesheet, not mergedStyle, and it runs after the merge. Rules that
        // mergedStyle took unchanged at 149 are these same objects, so the declarations set here
        // show up when those rules render.
        for (CssRule currentRule : stylesheet) {
            Declarations decs = currentRule.declarations;
            String s = decs.getValue("font-family");
            if (StringUtils.isNotBlank(s)) {
                StyleBuffer lookedUp = this.settings.speechSettings.findByFamily(s);
                if (lookedUp != null) {
                    Declarations e = lookedUp.declarations;
                    String fontLanguage = e.getValue("font-language");
                    if (!StringUtils.isNotBlank(fontLanguage))
                        fontLanguage = "";
                    // font-language-override is written only when the looked-up font has a
                    // non-blank font-language.
                    if (StringUtils.isNotBlank(fontLanguage)) {
                        String str = e.getValue("font-language");
                        if (!StringUtils.isNotBlank(str))
                            str = "";
                        currentRule.setDeclaration("font-language-override", str);
                    }
                    String fontsLefyLogo = e.getValue("font-features");
                    if (!StringUtils.isNotBlank(fontsLefyLogo))
                        fontsLefyLogo = "";
                    if (StringUtils.isNotBlank(fontsLefyLogo)) {

                        // need to render 'font-features' from the settings value
                        // which we read as space separated tag=value pairs
                        // and then write them as "tag" value, comma separated

                        String fontFeatures = e.getValue("font-features");
                        if (!StringUtils.isNotBlank(fontFeatures))
                            fontFeatures = "";
                        String val = "";
                        if (StringUtils.isNotBlank(fontFeatures)) {
                            StringBuilder sb = new StringBuilder();
                            // Turns the space-separated tag=value pairs into CSS form. For
                            // example, "liga=1 kern=0" becomes "liga" 1, "kern" 0, with each tag
                            // in double quotes. Entries that do not split into exactly two parts
                            // on '=' add no tag or value.
                            ArrayList<String> al = StringUtils.splitOn(fontFeatures, ' ', false);
                            for (String a : al) {
                                if (sb.length() > 0)
                                    sb.append(", ");
                                a = a.trim();
                                ArrayList<String> pair = StringUtils.splitOn(a, '=', false);
                                if (pair.size() == 2) {
                                    String key = pair.get(0);
                                    // pad the tag inside the quotes to four characters
                                    while (key.length() < 4) {
                                        key = key.concat(" ");
                                    }
                                    sb.append("\"");
                                    sb.append(key);
                                    sb.append("\" ");
                                    sb.append(pair.get(1));
                                }
                            }
                            val = sb.toString();
                        }
                        // If no entry yields a pair, val stays empty and font-feature-settings is
                        // still set, to an empty string.
                        currentRule.setDeclaration("font-feature-settings", val);
                    }
                }
            }
        }

        for (CssRule currentRule : mergedStyle) {

            String rs = currentRule.render(availableFontList, preset, pane, clearScratch());

            if (format == 2) {
                // remove all references to "direction: [whatever]" from the CSS
                rs = rs.replaceAll("direction:\\s*\\w*;", "");
            }

            if (StringUtils.isNotBlank(rs)) {
                BaseHtmlWriter.appendLine(htmlBuffer, rs);
            }
        }

        // rest of styles
        BaseHtmlWriter.appendLine(htmlBuffer, "img { max-width: 100%; }");
        htmlBuffer.append(".txs { display: inline; }").append(BaseHtmlWriter.LINE_SEPARATOR);

        String lineSep = BaseHtmlWriter.LINE_SEPARATOR;

        switch (com.bumptech.glide.EnumOrdinal.a(this.format)) {
            case 0:
                htmlBuffer.append("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }").append(lineSep);
                break;
            case 1:
                htmlBuffer.append(".-epub-media-overlay-active { background-color: #FFFF99; }").append(lineSep);
                break;
            case 2: {

                // Only the book default style decides this, not the section flags used above.
                boolean rightToLeft = bookModel != null && bookModel.defaultStyle.isRightToLeft();

                htmlBuffer.append(lineSep).append("body {").append(lineSep);
                htmlBuffer.append("    margin-left: 0;").append(lineSep);
                htmlBuffer.append("    margin-right: 0;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#toolbar-top {").append(lineSep);
                htmlBuffer.append("    background: #FAFAFA;").append(lineSep);
                htmlBuffer.append("    border-bottom: 1px solid #DDD;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    top: 0px;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    position: fixed;").append(lineSep);
                htmlBuffer.append("    z-index: 2000;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#content {").append(lineSep);
                htmlBuffer.append("    max-width: 800px;").append(lineSep);
                htmlBuffer.append("    height: auto;").append(lineSep);
                htmlBuffer.append("    padding-left: 5%;").append(lineSep);
                htmlBuffer.append("    padding-right: 5%;").append(lineSep);
                // linkReferences raises the top margin of #content from 20px to 80px. The 150px
                // bottom margin stays either way.
                if (this.linkReferences) {
                    htmlBuffer.append("    margin: 80px auto 150px;").append(lineSep);
                }
                else {
                    htmlBuffer.append("    margin: 20px auto 150px;").append(lineSep);
                }
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#toolbar-bottom {").append(lineSep);
                htmlBuffer.append("    background: #FAFAFA;").append(lineSep);
                htmlBuffer.append("    border-top: 1px solid #DDD;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    bottom: 0px;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    position: fixed;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);


                htmlBuffer.append(".audio-player {").append(lineSep);
                htmlBuffer.append("    padding-top: 20px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 12px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                // Navigation class for the top bar
                htmlBuffer.append(".navigation-top {").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    padding-top: 16px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 10px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-family: Arial, Helvetica, sans-serif;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button:hover {").append(lineSep);
                htmlBuffer.append("    background: #DDDDDD;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button a:link, .button a:visited {").append(lineSep);
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("\t   font-weight: bold;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                // selectable text class
                htmlBuffer.append(".selectable {").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs.selected:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #FFFF20;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs.selected {").append(lineSep);
                htmlBuffer.append("    background-color: #FFFF99;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".tooltipster-theme {").append(lineSep);
                htmlBuffer.append("    border-radius: 5px;").append(lineSep);
                htmlBuffer.append("    background: #fff;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);").append(lineSep);
                htmlBuffer.append("    color: #2c2c2c;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);
                htmlBuffer.append(".tooltipster-theme .tooltipster-content {").append(lineSep);
                htmlBuffer.append("    font-family: font1, 'Arial', sans-serif;").append(lineSep);
                htmlBuffer.append("    font-size: 15px;").append(lineSep);
                htmlBuffer.append("    line-height: 16px;").append(lineSep);
                htmlBuffer.append("    padding: 8px 10px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);


                htmlBuffer.append("#book-selector {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                // The book and chapter selector margins mirror each other, and both swap sides
                // when the text runs right to left.
                if (rightToLeft) {
                    htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 12px;").append(lineSep);
                } else {
                    htmlBuffer.append("    margin-left: 12px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                }
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;\t").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-selector a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-selector:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                if (rightToLeft) {
                    htmlBuffer.append("    margin-left: 12px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                } else {
                    htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 12px;").append(lineSep);
                }
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;\t").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-menu {").append(lineSep);
                htmlBuffer.append("    position: absolute;").append(lineSep);
                htmlBuffer.append("    visibility: hidden;").append(lineSep);
                htmlBuffer.append("    overflow: auto;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #D0D0D0;").append(lineSep);
                htmlBuffer.append("    background-color: #F9F9F9;").append(lineSep);
                htmlBuffer.append("    padding: 5px;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    z-index: 999;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-menu {").append(lineSep);
                htmlBuffer.append("    position: absolute;").append(lineSep);
                htmlBuffer.append("    visibility: hidden;").append(lineSep);
                htmlBuffer.append("    overflow: auto;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #D0D0D0;").append(lineSep);
                htmlBuffer.append("    background-color: #F9F9F9;").append(lineSep);
                htmlBuffer.append("    padding: 5px;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    z-index: 999;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item {").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    padding-left: 6px;").append(lineSep);
                htmlBuffer.append("    padding-right: 6px;").append(lineSep);
                htmlBuffer.append("    padding-top: 4px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 4px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-table {").append(lineSep);
                htmlBuffer.append("    table-layout: fixed;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    border: none;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-cell {").append(lineSep);
                htmlBuffer.append("    padding-left: 2px;").append(lineSep);
                htmlBuffer.append("    padding-right: 2px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item {").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #E0E0E0;").append(lineSep);
                htmlBuffer.append("    padding: 6px 0px 6px 0px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item {").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #E0E0E0;").append(lineSep);
                htmlBuffer.append("    padding: 4px 6px 4px 6px;").append(lineSep);
                htmlBuffer.append("    margin: 2px 2px 2px 4px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

            }
            break;
        }

        BaseHtmlWriter.appendLine(htmlBuffer, ".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
        BaseHtmlWriter.appendLine(htmlBuffer, ".float-left { float: left; overflow:hidden; }");
        BaseHtmlWriter.appendLine(htmlBuffer, ".float-right { float: right; overflow:hidden; }");
        BaseHtmlWriter.appendLine(htmlBuffer, ".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
        BaseHtmlWriter.appendLine(htmlBuffer, ".icon-left { position: absolute; left:6px; }");
        BaseHtmlWriter.appendLine(htmlBuffer, ".icon-right { position: absolute; right:6px; }");

        htmlBuffer.append("").append(lineSep);
        htmlBuffer.append(".video-container").append(" { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }").append(lineSep);
        // Percentage padding is measured against the width, and 56.25% is 9/16. A 480px-wide
        // container is therefore 270px tall, a 16:9 box that the absolutely positioned children
        // fill.
        htmlBuffer.append(".video-16-9 { padding-bottom:56.25%; }").append(lineSep);
        htmlBuffer.append(".video-youtube { padding-top:0px; }").append(lineSep);
        htmlBuffer.append(".video-vimeo { padding-top:0px; }").append(lineSep);
        // Adds 16px to the 16:9 height and shrinks and shifts the background by 16px and 8px,
        // which leaves an 8px inset on every side.
        htmlBuffer.append(".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}").append(lineSep);
        htmlBuffer.append(".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }").append(lineSep);
        htmlBuffer.append(".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }").append(lineSep);
        htmlBuffer.append(".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }").append(lineSep);
        htmlBuffer.append("").append(lineSep);
        htmlBuffer.append("@media (min-width: 500px) {").append(lineSep);
        htmlBuffer.append("    div.video-block {").append(lineSep);
        htmlBuffer.append("        max-width: 480px;").append(lineSep);
        htmlBuffer.append("        margin-left: auto;").append(lineSep);
        htmlBuffer.append("        margin-right: auto;").append(lineSep);
        htmlBuffer.append("    }").append(lineSep);
        htmlBuffer.append("}").append(lineSep);
        htmlBuffer.append("span.footnote > a:link { text-decoration: none; }").append(lineSep);
        htmlBuffer.append("ruby.chord { ruby-align: start; line-height: 2.2; }").append(lineSep);
        htmlBuffer.append("div.chord-line.top-spacing { padding-top: 24px; }").append(lineSep);

        htmlBuffer.append(".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }").append(lineSep);
        // In Java source, '\\002B' yields the CSS escape \002B, the plus sign. At 619, \2212 is
        // the minus sign, and it replaces the plus while .active is set.
        htmlBuffer.append(".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }").append(lineSep);
        htmlBuffer.append(".active:after { content: '\\2212'; }").append(lineSep);
        // max-height 0 with overflow hidden keeps the element collapsed. The transition animates a
        // max-height set elsewhere.
        htmlBuffer.append(".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }")
                .append(lineSep);

        ReaderSettings pentaPref = this.book.readerSettings;
        LanguageList pentaFonts = pentaPref.fontRegistry;
        String pentaPPnew = pentaPref.getPresetName();

        for (Note note : (ArrayList<Note>) this.book.getAnnotations()) {
            String resourceId = note.id;

            // A note without settings gets an empty Stylesheet assigned here, and that change
            // stays on the note.
            if (note.settings == null) {
                note.settings = new Stylesheet();
            }

            Stylesheet styles = note.settings;
            // getOrCreateRule adds the .title rule to the note's styles even though the rule is
            // only read here.
            String fontName = styles.getOrCreateRule(".title").declarations.getValue("font-family");
            // bodyStyle is null when no body rule exists; then there is no fallback. The fallback
            // font may be the one set at 92.
            if (StringUtils.isBlank(fontName) && bodyStyle != null) {
                fontName = bodyStyle.declarations.getValue("font-family");
            }
            if (StringUtils.isNotBlank(fontName)) {
                // generate .resource-xxxx-title class and add to end of style
                String fontFamily = androidx.concurrent.futures.a_2.j("font-family: ", fontName);
                // Class names embed the note id as is, so id abc gives .resource-abc-title and
                // .resource-abc-collapsible-button.
                htmlBuffer.append(".resource-" + resourceId + "-title { " + fontFamily + " }");
                htmlBuffer.append(lineSep);

                htmlBuffer.append(".resource-" + resourceId + "-collapsible-button { " + fontFamily + " }");
                htmlBuffer.append(lineSep);
            }

            CssRule contentRule = styles.getOrCreateRule(".content");
            // The content rule is always emitted, even with no declarations, using pane 1 rather
            // than the pane chosen above. It takes the fonts and preset from book.readerSettings, not
            // this.settings.
            String ns = contentRule.declarations.render(pentaFonts, pentaPPnew, 1);
            htmlBuffer.append(".resource-" + resourceId + "-content { " + ns + " }");
            htmlBuffer.append(lineSep);

        }


        // if "verse by verse" mode
        if (this.settings.paneMode == PaneMode.VERSE_BY_VERSE) {
            if (bookModel != null) {

                List<BookModel> panels = this.book.getPanels();
                // Starts at index 1, so the first panel gets no verse-by-verse rule. Each later
                // panel gets its own numbered div.verse-by-verse- rule.
                for (int panelIndex = 1; panelIndex < panels.size(); panelIndex++) {
                    BookModel panel = panels.get(panelIndex);
                    String cssLine = TextFormat.format(panelIndex, "div.verse-by-verse-");
                    // The rule lives in this.settings.styleSheet, so it persists between calls.
                    // Its font-family, font-size and direction are overwritten on each call, but a
                    // font-family from an earlier call stays if no font name is found now.
                    CssRule cssRule = this.settings.styleSheet.getOrCreateRule(cssLine);
                    String label = section != null ? section.pageLabel : null;
                    ResourceList sections = panel.sections;
                    BookDocument panelSection = sections.findNamed(label);
                    ViewerSettings ltd = panel.defaultStyle;
                    String fontName = panel.getFontName(panelSection);
                    // When the panel has no font name, the selector of the first speech-settings
                    // font is used, provided there is one.
                    if (StringUtils.isBlank(fontName)) {
                        if (!this.settings.speechSettings.isEmpty()) {
                            fontName = this.settings.speechSettings.firstFace().family;
                        }
                    }
                    if (StringUtils.isNotBlank(fontName)) {
                        cssRule.setDeclaration("font-family", fontName);
                    }
                    int ts = bookModel.defaultStyle.textSize;
                    // The panel text size is expressed as a percentage of the current book's size.
                    // Panel 18 over book 12 gives 150%, and 10 over 12 gives 83% after truncation.
                    int ps = (int) ((double) ltd.textSize * 100.0 / (double) ts);
                    cssRule.setDeclaration("font-size", ps + "%");
                    cssRule.setDeclaration("direction", ltd.direction.label);
                    // Panel rules are appended after the note classes, so they come last in the
                    // CSS. They render with the same font list, preset and pane as the main rules.
                    String s = cssRule.render(availableFontList, preset, pane, clearScratch());
                    htmlBuffer.append(s);
                    htmlBuffer.append(lineSep);
                }
            }
        }

        // put back the body background color replaced above
        if (backgroundColorUsed != null && bodyStyle != null)
            bodyStyle.setDeclaration("background-color", backgroundColorUsed);

    }

    public Pattern crossrefPattern = null;

    public final String renderFootnotes(
		ReaderSettingsBase rendererOptions,
		ApiRequestBuilder resourceProvider,
		BookModel bookInfo,
		Pattern footnoteRex,
		String callerSymbol,
		ViewState verse
	) {
		String footnoteText = rendererOptions.description;
		Matcher bodyMatcher = footnoteRex.matcher(footnoteText);
		StringBuffer out = new StringBuffer(footnoteText.length());
		BookModel oldBookInfo = currentBook;
		currentBook = bookInfo;
		loadSettings(bookInfo, null);
		out.append(openBlockTag("footnote-p", null));
		String lastTag = "";
		while (bodyMatcher.find()) {
			String tag = bodyMatcher.group(1);
			String body = bodyMatcher.group(2);
			if (tag.endsWith("*")) { // closing marker: the caller symbol takes the tag's place
				tag = callerSymbol;
			} else {
				if (body.startsWith(" ") || body.startsWith("\u00a0")) {
					body = body.substring(1); //remove first space after tag
				}
				if (tag.equals("xt") || tag.equals("+xt")) {
					// Wrapping the body in \xt ... \xt* lets the cross-reference pattern match it
					// as a single reference.
					String content = "\\xt " + body + "\\xt*";
					String oldSep = this.chapterVerseSeparator;
					setChapterVerseSeparator(detectChapterVerseSeparator(content, oldSep));
					if (this.crossrefPattern == null) {
						this.crossrefPattern =
							compilePattern("\\\\(\\+?)xt[ \\xA0]([\\s\\S\\xA0]*?)(?:\\|([\\s\\S]*?))?\\\\\\1xt\\*");
					}
					final Matcher bodyRex = this.crossrefPattern.matcher(content);
					final StringBuffer sb = new StringBuffer(body.length());
					while (bodyRex.find()) {
						final String text = bodyRex.group(2); /* find reference, e.g. \+xt...\+xt* */
						final String parm = bodyRex.group(3); /* parameter field */
						final AttributeList attrs = new AttributeList(parm, "link-href");
						final String href = attrs.getValueOrNull("link-href");
						String reference = StringUtils.isNotBlank(href) ? href : text;
						String dcAnchor = StringUtils.isNotBlank(href) ? text : null;
						String savedP = this.chapterVerseSeparator, savedS = this.verseRangeSeparator;
						// An explicit link-href is parsed with fixed ":" and "-" separators, and
						// the visible text becomes the anchor.
						if (StringUtils.isNotBlank(href)) {
							setChapterVerseSeparator(":");
							setVerseRangeSeparator("-");
						} else {
							setChapterVerseSeparator(detectChapterVerseSeparator(reference, savedP));
						}
						// Quoted so "$" or "\" in the generated HTML is not read as a group
						// reference.
						bodyRex.appendReplacement(sb, Matcher.quoteReplacement(
							processScriptureRefs(reference, resourceProvider, bookInfo, rendererOptions.config, dcAnchor)
						));
						// Restored after each match so the next reference starts from the
						// footnote-level separators.
						setChapterVerseSeparator(savedP);
						setVerseRangeSeparator(savedS);
					}
					bodyRex.appendTail(sb);
					body = sb.toString();
					setChapterVerseSeparator(oldSep);
				} else {
					body = renderMarkup(bookInfo, currentVerse, body, resourceProvider, verse);
				}
			}
			String replacement;
			// A \fp marker starts a new footnote paragraph by closing the open div and opening
			// another. Its text keeps the style of the previous tag, which is "" if no tag came
			// before.
			if (tag.equals("fp")) {
				replacement = "</div>" + openBlockTag("footnote-p", null) + titleBlock(lastTag, body);
			} else {
				replacement = titleBlock(tag, body);
				lastTag = tag;
			}
			bodyMatcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		bodyMatcher.appendTail(out);
		// Closes the footnote-p div opened before the loop.
		out.append("</div>");
		currentBook = oldBookInfo;
		return out.toString();
	}

    public boolean tableOpen;
    public ApiRequestBuilder context2;
    public SourceList verseMedia;

    /**
     * Renders items into html one entry at a time. The open lists, blocks, headings and pending
     * verse state in viewState are carried from entry to entry and closed at the end or by later
     * entries.
     */
    public final void renderItems(final FontFaceList items, final BookModel model, final BookDocument doc, final Section verseSection, final StringBuilder html, final ApiRequestBuilder stylesheet){
        ViewState viewState = new ViewState(doc, model, verseSection);
        boolean locked = verseSection != null && verseSection.locked;
        loadSettings(model, doc);
        boolean hideEmptyVerse = isSettingEnabled("hide-empty-verses");
        boolean hideVersesZero = isSettingEnabled("hide-verse-number-1");
        viewState.verseByVerse = settings.paneMode == PaneMode.VERSE_BY_VERSE;
        viewState.verseLayoutOne = settings.getSettings().getString("verse-layout", "").contains("one");
        // Sidebars are rendered through a nested call. They skip the illustration and media
        // matching, so verseMedia keeps the outer chapter's list.
        boolean inSidebar = items.isNamed("Sidebar");
        ReaderSession session = book;
        if (!inSidebar) {
            RecordList illustrations = new RecordList("illustration");
            if (doc != null && verseSection != null) {
                ArrayList illustrationList = session.readerSettings.assetNames.findTagByName("illustration");
                for (Object o : illustrationList) {
                    ReadingState illustration = (ReadingState) o;
                    AbstractCollection references = illustration.extras;
                    if (references != null && !references.isEmpty()) {
                        for (Object reference : illustration.getExtras()) {
                            if (isSameLocation(model, doc, verseSection, (TrackEntry) reference)) {
                                illustrations.add(illustration);
                            }
                        }
                    }
                }
            }
            viewState.style = illustrations;
            SourceList verseMediaList = new SourceList();
            if (doc != null && verseSection != null) {
                ArrayList mediaItems = session.videos;
                for (Object o : mediaItems) {
                    MediaItem2 item = (MediaItem2) o;
                    AbstractCollection references = item.tracks;
                    if (references != null && !references.isEmpty()) {
                        if (item.tracks == null) {
                            item.tracks = new TrackList();
                        }
                        ArrayList itemReferences = item.tracks;
                        for (Object reference : itemReferences) {
                            if (isSameLocation(model, doc, verseSection, (TrackEntry) reference)) {
                                verseMediaList.add(item);
                            }
                        }
                    }
                }
            }
            verseMedia = verseMediaList;
            viewState.fontSet = verseMediaList;
        }
        String format = settings.getSettings().getString("chapter-number-format", "");
        // The book's format overrides the app setting only when it is not blank. A name missing
        // from byName gives a null style.
        ChapterNumberStyle chapterNumberStyle = format != null ? (ChapterNumberStyle) ChapterNumberStyle.byValue.get(format) : null;
        if (doc != null) {
            String bookFormat = doc.getVersionInfo().getString("chapter-number-format", "");
            if (StringUtils.isNotBlank(bookFormat)) {
                chapterNumberStyle = bookFormat != null ? (ChapterNumberStyle) ChapterNumberStyle.byValue.get(bookFormat) : null;
            }
        }
        viewState.styleSheet = chapterNumberStyle;
        AnnotationList annotationList = verseSection != null ? verseSection.getAnnotations() : new AnnotationList();
        // Cleared on every call, so panel entries never carry over. It stays null unless the view
        // is verse by verse with more than one panel.
        footerEntries = null;
        // The same chapter in the other panels, for verse-by-verse display
        if (doc != null && settings.paneMode == PaneMode.VERSE_BY_VERSE) {
            final ArrayList<BookModel> books = (ArrayList) session.getPanels();
            if(books.size() > 1) {
                MediaExportHandler[] entries = new MediaExportHandler[books.size() - 1];
                int level = verseSection != null ? verseSection.level : 0;
                // Panel 0 is skipped, so entries[i-1] belongs to panel i. An entry stays null when
                // that panel lacks the book or the section, or is currentBook.
                for(int i = 1; i < books.size(); ++i) {
                    BookModel panel = books.get(i);
                    BookDocument chapter = panel.sections.findNamed(doc.pageLabel);
                    entries[i-1] = null;
                    if(chapter != null && panel != currentBook) {
                        Section section = chapter.findPage(level);
                        if(section != null)
                            entries[i-1] = new MediaExportHandler(chapter, panel, section);
                    }
                }
                footerEntries = entries;
            }
        }
        Section section = viewState.verse;
        BookDocument chapter = viewState.chapter;
        PlaybackState reference = chapter != null ? chapter.getPageMedia(section) : null;
        ItemList labels = reference != null ? reference.getExtras() : null;
        viewState.results = labels;
        viewState.expanded = false;
        if (viewState.hasResults()){
            // With verse ids, the whole chapter is shown at phrase level if any label is phrase
            // level. Without them, phrase level applies unless the item list has a variable font.
            if (BookDocument.isSingleFileStory(chapter)) {
                viewState.verseId = Integer.toString(section.level);
                VerseLabel ref = labels.findItem(viewState.verseId);
                if (ref != null) {
                    viewState.heading = ref.heading;
                    DisplayLevel displayLevel = DisplayLevel.NONE;
                    for (Object o : labels) {
                        if (((VerseLabel) o).level == DisplayLevel.PHRASE_LEVEL) {
                            displayLevel = DisplayLevel.PHRASE_LEVEL;
                            break;
                        }
                    }
                    viewState.displayLevel = displayLevel;
                }
            } else if (!items.hasVariableFont()) {
                viewState.displayLevel = DisplayLevel.PHRASE_LEVEL;
            }
        }
        // TOP and BOTTOM section content is added only for lists named "Chapter", not for sidebars
        // or other nested lists.
        if (items.isNamed("Chapter")) {
            appendSectionContent(InsertPosition.TOP, html, stylesheet, viewState);
        }
        int index = 0;
        while (index < items.size()) {
            ContentEntry contentEntry = (ContentEntry)items.get(index);
            String tag = contentEntry.type;
            String caption = contentEntry.value;
            viewState.bookName = contentEntry.content;

            EnumSet markers = EnumSet.noneOf(MarkerType.class);
            MarkupEntry style = getTextStyleCatalog().findEntry(tag);
            // Unknown tags starting with "p_" are treated as plain paragraphs. Every other tag
            // takes its markers from the catalog style, which may be null.
            if (style != null || !tag.startsWith("p_")) {
                markers = MarkupEntry.elementsOf(style);
            } else {
                markers.add(MarkerType.PARAGRAPH);
            }
            boolean paragraph = markers.contains(MarkerType.PARAGRAPH);
            boolean listItem = markers.contains(MarkerType.LIST_ITEM);
            String newline = BaseHtmlWriter.LINE_SEPARATOR;
            ArrayList<String> listOpenTags = viewState.listOpenTags;
            ArrayList<Integer> listCounters = viewState.listCounters;

            if(paragraph || markers.contains(MarkerType.LIST) || markers.contains(MarkerType.POETRY)) {
                appendParagraph(items, html, stylesheet, viewState, index, tag, markers, locked, annotationList);

            } else if (markers.contains(MarkerType.VERSE_NUMBER)) {
                closeInnerDiv(html, viewState);
                writeVerseByVerse(html, stylesheet, viewState);
                boolean emptyVerse = !StringUtils.isNotBlank(viewState.bookName);
                // Looks ahead to the next "v" entry, ignoring section headings. The verse counts
                // as empty only if every entry before that has blank content. The loop stops at
                // the first entry with text.
                for(int j = index + 1; emptyVerse && j < items.size(); ++j) {
                    ContentEntry next = (ContentEntry)items.get(j);
                    if (next.type.equals("v")){
                        break;
                    }
                    EnumSet nextMarkers = getTextStyleCatalog().getElements(next.type);
                    if (!nextMarkers.contains(MarkerType.SECTION_HEADING)){
                        emptyVerse = !StringUtils.isNotBlank(next.content);
                    }

                }

                // When v is false, the empty verse gets no block, anchor or number. Any pending
                // prefix, BEFORE content and drop cap are still written.
                boolean v = !hideEmptyVerse || !emptyVerse;

                if (v){
                    viewState.verseNumber = caption;
                    // Each verse takes its level and heading from its own label. A missing label
                    // means NONE. A verse-level label is expanded only when this verse has a label
                    // with an empty phrase and a positive count.
                    if (section != null && section.hasNotes()) {
                        VerseLabel ref1 = null;
                        if (viewState.hasResults()) {
                            ref1 = viewState.results.findItem(viewState.verseNumber);
                        }
                        viewState.displayLevel = ref1 != null ? ref1.level : DisplayLevel.NONE;
                        viewState.heading = ref1 != null ? ref1.heading : "";
                        viewState.counter = 0;
                        if (viewState.displayLevel == DisplayLevel.VERSE_LEVEL) {
                            boolean expanded = false;
                            for (Object o : viewState.results) {
                                VerseLabel label = (VerseLabel) o;
                                if (label.verse.equals(viewState.verseNumber) && label.phrase.equals("") && label.index > 0) {
                                    expanded = true;
                                    break;
                                }
                            }
                            viewState.expanded = expanded;
                        } else {
                            viewState.expanded = false;
                        }
                    }

                    String block;
                    if (viewState.verseByVerse) {
                        block = "verse-block-" + viewState.columns;
                        html.append(newline);
                        html.append("<div class=\"");
                        html.append(block);
                        html.append("\" id=\"verseblock-");
                        html.append(viewState.verseNumber);
                        html.append("\" >");
                    } else {
                        if (viewState.verseLayoutOne) {
                            openDiv(html, "verse-block");
                        } else if (viewState.spaceBefore) {
                            html.append(" ");
                        }
                    }

                    // For modes 1 and 2, an empty anchor "v" plus the first digit run of the verse
                    // number is added, for example v12.
                    int mode = com.bumptech.glide.EnumOrdinal.a(this.format);
                    if (mode == 1 || mode == 2) {
                        String number = StringUtils.firstDigitRun(viewState.verseNumber);
                        html.append("<a id=\"");
                        html.append("v");
                        html.append(number);
                        html.append("\"></a>");
                    }

                    viewState.blockOpen = true;
                    // The verse is pending: when the next verse, heading or the end comes,
                    // writeVerseByVerse writes its annotations, what goes after it (videos...) and,
                    // verse by verse, the other panels' text of this verse before closing its block.
                    viewState.sectionPending = true;
                }

                // A pending prefix is written once, right after the verse block opens, and then
                // cleared. spaceBefore makes the next verse start with a space.
                if (StringUtils.isNotBlank(viewState.pendingPrefix)) {
                    html.append(viewState.pendingPrefix);
                    viewState.pendingPrefix = "";
                    viewState.spaceBefore = true;
                }
                appendSectionContent(InsertPosition.BEFORE, html, stylesheet, viewState);
                // The drop cap is cleared even when the chapter number is hidden, so it appears at
                // most once, before the first verse after a "c" marker.
                if (viewState.styleSheet == ChapterNumberStyle.DROP_CAP && StringUtils.isNotBlank(viewState.chapterNumber)) {
                    if (isChapterNumberShown(chapter)) {
                        html.append(renderBlock("c-drop", null, viewState.chapterNumber));
                        html.append(" ");
                    }
                    viewState.chapterNumber = "";
                    viewState.pendingBreak = false;
                }
                if (v) {
                    String verseKey = viewState.verseNumber;
                    Annotation styleAnnotation = annotationList.findHighlight(verseKey);
                    bookmarkMarkers = annotationList.findAllOfType(verseKey, AnnotationType.BOOKMARK);
                    noteMarkers = annotationList.findAllOfType(verseKey, AnnotationType.NOTE);
                    // Phrase-level blocks get a fresh id from nextId() each time, so several
                    // blocks in one verse have distinct ids.
                    if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                        openTextBlock(html, VerseLabel.joinWithSeparator(verseKey, viewState.nextId()), styleAnnotation, viewState);
                    } else {
                        openTextBlock(html, verseKey, styleAnnotation, viewState);
                    }

                    viewState.verseCount = 0;
                    String verseText = viewState.bookName;
                    String verseLabel;
                    int pos;
                    // A published verse label "\vp 1a\vp* text" overrides the displayed number.
                    // substring(4) skips "\vp " and pos + 4 skips "\vp*", leaving label "1a" and
                    // text "text". verseKey is still used for ids and annotations.
                    if (verseText.startsWith("\\vp") && (pos = verseText.indexOf("\\vp*")) > 0){
                        verseLabel = verseText.substring(4, pos).trim();
                        verseText = verseText.substring(pos + 4).trim();
                    } else {
                        verseLabel = verseKey;
                    }
                    viewState.bookName = verseText;
                    // The number for verse 1 is left out only when all of these hold: a drop-cap
                    // chapter number was just written, nothing has set pendingBreak since, and
                    // hide-verse-number-1 is enabled.
                    if(!verseKey.equals("1") || viewState.pendingBreak || viewState.styleSheet != ChapterNumberStyle.DROP_CAP || !hideVersesZero){
                        renderVerse(verseLabel, html, viewState);
                    }
                }

            } else if ((markers.contains(MarkerType.SECTION_HEADING) || markers.contains(MarkerType.MAJOR_TITLE)) && StringUtils.isNotBlank(viewState.bookName)) {
                String headingHtml = viewState.bookName;
                boolean collapsible = viewState.hasResults() && viewState.results.hasHeading();
                closeInnerDiv(html, viewState);
                writeVerseByVerse(html, stylesheet, viewState);
                closeOuterDiv(html, viewState);
                boolean minorReference = tag.equals("mr");
                BookDocument headingChapter = viewState.chapter;
                // Links of the form [text](target), optionally starting with "!", are stripped
                // from "mr" headings only in book "PSA". The pattern is compiled once and cached
                // in linkPattern.
                if (minorReference && headingHtml != null && headingHtml.contains("[")) {
                    if (linkPattern == null){
                        linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
                    }
                    if (linkPattern.matcher(headingHtml).find() && headingChapter != null && headingChapter.pageLabel.equals("PSA")) {
                        headingHtml = stripLinks(headingHtml);
                    }
                }

                String rendered = renderMarkup(viewState.book, viewState.chapter, headingHtml, stylesheet, viewState);
                // "mr" headings skip scripture reference linking even when marked as references.
                // Reference headings also skip the trailing-word spacing below.
                if (markers.contains(MarkerType.REFERENCE) && !minorReference) {
                    rendered = processScriptureRefs(rendered, stylesheet, viewState.book, headingChapter, null);
                }
                if (!markers.contains(MarkerType.REFERENCE)) {
                    // Replace the spaces outside of tags between the trailing words (up to 14 characters) with spaceEntity
                    ArrayList wordRanges = new ArrayList();
                    StringBuilder wordBuffer = new StringBuilder();
                    int wordStart = -1;
                    boolean inTag = false;
                    for (int i = 0; i < rendered.length(); i++) {
                        char c = rendered.charAt(i);
                        if (inTag) {
                            if (c == '>') inTag = false;
                        } else if (c == '<') {
                            if (wordStart >= 0) {
                                wordRanges.add(new IntPair(wordStart, i-1));
                                wordBuffer.setLength(0);
                                wordStart = -1;
                            }
                            inTag = true;
                        } else {
                            int charType = Character.getType(c);
                            // Character type 6 is NON_SPACING_MARK and 8 is
                            // COMBINING_SPACING_MARK, so combining marks stay inside a word.
                            // Apostrophes and hyphens also count as word characters, so "don't"
                            // and "well-known" are single words.
                            boolean wordChar = Character.isLetterOrDigit(c) || charType == 6 || charType == 8 || c == '\'' || c == '\u2019' || c == '-';
                            if (wordChar) {
                                if (wordStart < 0) {
                                    wordBuffer.setLength(0);
                                    wordStart = i;
                                }
                                wordBuffer.append(c);
                            } else if (wordStart >= 0) {
                                wordRanges.add(new IntPair(wordStart, i - 1));
                                wordBuffer.setLength(0);
                                wordStart = -1;
                            }
                        }
                    }
                    if (wordStart >= 0) {
                        wordRanges.add(new IntPair(wordStart, rendered.length() - 1));
                    }
                    if (wordRanges.size() > 1) {
                        // breakStart starts at the second-to-last word and moves back while the
                        // run up to the end of the last word stays within 14 characters. Only the
                        // gaps after breakStart are rewritten.
                        int breakStart = wordRanges.size() - 2;
                        IntPair lastWordIndex = (IntPair) androidx.concurrent.futures.a_2.e(wordRanges, 1);
                        int lastWordEnd = lastWordIndex.second + 1;
                        int charsLeft = countVisibleCharacters(((IntPair)wordRanges.get(breakStart)).first, lastWordIndex.second + 1, rendered);
                        if (charsLeft <= 14) {
                            while (breakStart > 0) {
                                charsLeft = countVisibleCharacters(((IntPair)wordRanges.get(breakStart-1)).first, lastWordEnd, rendered);
                                if (charsLeft > 14) break;
                                breakStart--;
                            }
                            StringBuilder result = new StringBuilder(rendered);
                            boolean changed = false;
                            for (int wi = wordRanges.size() - 1; wi > breakStart; wi--) {
                                IntPair prevWord = (IntPair)wordRanges.get(wi - 1);
                                IntPair nextWord = (IntPair)wordRanges.get(wi);
                                for (int ci = nextWord.first - 1; ci > prevWord.second; ci--) {
                                    if (Character.isWhitespace(result.charAt(ci))) {
                                        int tagOpen = -1;
                                        int tagClose = -1;
                                        // Whitespace is replaced only when it lies outside markup.
                                        // This is the case when the last '<' before it has already
                                        // been closed by a '>'. Spaces inside attributes such as
                                        // class="a b" are left alone.
                                        for (int ti = 0; ti < ci; ti++) {
                                            char tc = result.charAt(ti);
                                            if (tc == '<') tagOpen = ti;
                                            else if (tc == '>') tagClose = ti;
                                        }
                                        if (tagOpen <= tagClose) {
                                            result.replace(ci, ci+1, spaceEntity);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            if (changed) rendered = result.toString();
                        }
                    }
                }
                String style1 = (String)ALIASES.get(tag);
                if (style1 == null) style1 = tag;
                // A blank line goes before an "s" heading unless the previous block was also "s",
                // so stacked headings stay together.
                if (style1.equals("s") && !lastBlockClass.equals("s")) html.append(newline);
                openDiv(html, style1);
                boolean inlineHeading = collapsible && !markers.contains(MarkerType.REFERENCE);
                // Heading ids drop the digits from the tag and add how many times that name is in
                // seenTags, counting this one. Example: tags s1, s2, s1 give ids "s1", "s2", "s3".
                String tagName = tag.replaceAll("\\d", "");
                viewState.seenTags.add(tagName);
                int count = 0;
                for (Object t : viewState.seenTags) {
                    if (((String) t).equals(tagName)) count++;
                }
                String heading_tag = tagName + count;
                if (inlineHeading) {
                    // With verse ids, the heading id is joined to the section number so it matches
                    // the ids used by the results labels.
                    if (BookDocument.isSingleFileStory(headingChapter)) heading_tag = TextFormat.joinIds(Integer.toString(section.level), heading_tag);
                    openTextBlock(html, heading_tag, null, viewState);
                } else {
                    html.append("<div id=\"" + heading_tag + "\">");
                }
                html.append(rendered);
                viewState.pendingBreak = true;
                viewState.bookName = null;
                // Inline headings were opened through openTextBlock and are closed through
                // closeFootnoteDiv. The final </div> closes the div from openDiv.
                if (inlineHeading) closeInnerDiv(html, viewState);
                else html.append("</div>");
                html.append("</div>");
                lastBlockClass = tag;
                viewState.lineOpen = true;

            } else if (tag.equals("c")) {
                // When the next entry is "cl", the chapter label is left to that entry. Otherwise
                // the title is verseSection.title, or the formatted chapter number if the title is
                // blank. Both doc and verseSection must be non-null here.
                closeOuterDiv(html, viewState);
                String next = this.getEntryType(items, index + 1);
                if (!next.equals("cl")){
                    String title = verseSection.title;
                    if (StringUtils.isBlank(title)){
                        title = model.localizeDigits(doc, caption);
                    }
                    if (StringUtils.isNotBlank(doc.pageExtra)){
                        title = TextFormat.concat(doc.pageExtra, " ", title);
                        writeLabelIfEnabled(html, doc, title, "cl");
                        title = "";
                    } else if (viewState.styleSheet.ordinal() != 1){
                        if (!isChapterNumberShown(doc)){
                            title = "";
                        }
                    } else {
                        writeLabelIfEnabled(html, doc, title, "c");
                        title = "";
                    }
                    viewState.chapterNumber = title;
                    viewState.pendingBreak = false;
                }
                viewState.bookName = null;

            } else if (tag.equals("cl") && !StringUtils.isNotBlank(doc.pageExtra)) {
                String label = renderMarkup(viewState.book, viewState.chapter, viewState.bookName, stylesheet, viewState);
                writeLabelIfEnabled(html, chapter, label, "cl");
                viewState.styleSheet = ChapterNumberStyle.TOP_OF_PAGE;
                viewState.pendingBreak = false;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.HORIZONTAL_LINE)) {
                closeOuterDiv(html, viewState);
                html.append("<hr/>");
                viewState.lineOpen = false;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.INVISIBLE)) {
                closeOuterDiv(html, viewState);
                viewState.bookName = null;
            } else if (markers.contains(MarkerType.SIDEBAR)) {
                closeInnerDiv(html, viewState);
                closeOuterDiv(html, viewState);
                if (contentEntry instanceof SidebarBlock) {
                    SidebarBlock sidebarBlock = (SidebarBlock)contentEntry;
                    // The sidebar title is shown only when sidebars are collapsible. A blank title
                    // becomes "...". The nested render has no section, so it is never locked.
                    boolean collapsibleSidebar = viewState.book.features.getBoolean("study-bible-sidebars-collapsible");
                    String title = StringUtils.isNotBlank(sidebarBlock.content2) ? sidebarBlock.content2 : "...";
                    openResourceBlock(html, viewState, !collapsibleSidebar ? "" : title, collapsibleSidebar, "study-bible");
                    renderItems(sidebarBlock.sidebar, viewState.book, viewState.chapter, null, html, stylesheet);
                    closeGroupDiv(html, viewState, collapsibleSidebar);
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.TABLE)) {
                closeInnerDiv(html, viewState);
                closeOuterDiv(html, viewState);
                // tableOpen marks an open <table>. The first "tr" row opens
                // the table, and the table is closed after any row not followed by another "tr",
                // including the last entry.
                if (!tableOpen) {
                    androidx.concurrent.futures.a_2.w(html, newline, newline, "<table cellpadding=\"5\">", newline);
                    tableOpen = true;
                }

                html.append("<tr>");
                // Example row: "\th1 Name\tc2-3 Value". Group 2 is the first column digit and
                // group 3 is the optional end column after '-'. Group 4 is the cell text up to the
                // next "\t" or the end of the row. Column numbers are one digit each.
                Pattern pattern = compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
                Matcher m = pattern.matcher(viewState.bookName);
                StringBuffer out = new StringBuffer(viewState.bookName.length());

                int fromCol;
                int toCol;
                while(m.find()) {
                    String css = m.group(1);
                    if(StringUtils.isNotBlank(m.group(2))) {
                        fromCol = StringUtils.parseDigitsInt(m.group(2));
                    } else {
                        fromCol = 1;
                    }

                    if(StringUtils.isNotBlank(m.group(3))) {
                        toCol = StringUtils.parseDigitsInt(m.group(3));
                    } else {
                        toCol = fromCol;
                    }

                    String text = m.group(4).trim();
                    String html1 = renderMarkup(viewState.book, viewState.chapter, text, stylesheet, viewState);
                    // Verse markers inside a cell, such as "\v 12" or "\v 12-13", are replaced
                    // with the verse number HTML from renderVerse.
                    if (html1.contains("\\v")) {
                        Pattern pattern1 = compilePattern("\\\\v (\\d+(-\\d+)?)");
                        Matcher m1 = pattern1.matcher(html1);
                        StringBuffer out1 = new StringBuffer(html1.length());

                        while(m1.find()) {
                            String number = m1.group(1);
                            StringBuilder v = new StringBuilder();
                            renderVerse(number, v, viewState);
                            m1.appendReplacement(out1, Matcher.quoteReplacement(v.toString()));
                        }

                        m1.appendTail(out1);
                        html1 = out1.toString();
                    }

                    if (shouldParseReferences(viewState)) {
                        html1 = processScriptureRefs(html1, stylesheet, viewState.book, viewState.chapter, null);
                    }

                    String colspan = "";
                    if(toCol > fromCol) {
                        colspan = TextFormat.wrap(toCol - fromCol + 1, " colspan=\"", "\"");
                        // Character 45 is '-'. A spanning cell "tc2-3" gets class "tc2" and
                        // colspan="2". Single cells keep the whole marker as their class.
                        css = css.substring(0, css.indexOf(45));
                    }

                    m.appendReplacement(out, Matcher.quoteReplacement(androidx.concurrent.futures.a_2.p("<td class=\"", css,
                            "\"", colspan, ">").append(html1).append("</td>").toString()));
                }

                m.appendTail(out);
                html.append(out);
                html.append("</tr>");
                html.append(newline);
                ContentEntry nextEntry = index < items.size() - 1 ? (ContentEntry)items.get(index + 1) : null;
                if(nextEntry == null || !nextEntry.type.equals("tr")) {
                    html.append("</table>");
                    html.append(newline);
                    tableOpen = false;
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.VIDEO)) {
                closeOuterDiv(html, viewState);
                // A filename known to the media list is rendered by writeVideo. Any other name
                // becomes an iframe in a 16:9 container, with its URL built from the project media
                // location.
                String filename = viewState.bookName.trim();

                MediaItem2 media = ((ReaderSession) context).videos.findByName(filename);
                if (media != null) {
                    writeVideo(html, media, stylesheet);
                } else {
                    String url = MediaItem2.toEmbedUrl(filename, false, ((ReaderSession) context).readerSettings.getSettings());
                    html.append(newline);
                    html.append(newline);
                    html.append(openBlockTag("video-block", null));
                    html.append(openBlockTag("video-container video-16-9", null));
                    html.append(newline);
                    androidx.concurrent.futures.a_2.w(html, "  <iframe width=\"420\" src=\"", url, "\" ", "frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
                    androidx.concurrent.futures.a_2.w(html, "</iframe>", newline, "</div>", "</div>");
                    html.append(newline);
                }

                viewState.pendingBreak = true;
                viewState.bookName = null;

            } else if (markers.contains(MarkerType.BLANK_LINE)) {
                closeInnerDiv(html, viewState);
                closeOuterDiv(html, viewState);
                html.append(renderBlock(tag, null, spaceEntity));
                viewState.lineOpen = false;
            } else if (markers.contains(MarkerType.LIST_ITEM_SETTINGS) && StringUtils.isNotBlank(viewState.bookName)) {
                int level = StringUtils.parseDigitsInt(tag);
                int initialIterationCounter = StringUtils.parseDigitsInt(viewState.bookName);
                // A start number only applies to a depth that already has a counter. Deeper
                // settings are ignored.
                if(listCounters.size() >= level) {
                    listCounters.set(level - 1, initialIterationCounter);
                }

                viewState.bookName = null;

            } else if (listItem) {
                closeInnerDiv(html, viewState);
                closeOuterDiv(html, viewState);
                int level = StringUtils.parseDigitsInt(tag);
                if(level == 0) {
                    level = 1;
                }

                boolean is_ordered_list = tag.contains("o");

                // Order matters: deeper lists are closed first and counters trimmed to the new
                // depth. Counters are padded with 1 before opening lists, because an opened <ol>
                // reads its start value from the counter at its own depth.
                while(listOpenTags.size() > level) {
                    int listLastOpenTagIndex = listOpenTags.size() - 1;
                    androidx.concurrent.futures.a_2.v(html, "</", listOpenTags.get(listLastOpenTagIndex), ">");
                    listOpenTags.remove(listLastOpenTagIndex);
                }

                while(listCounters.size() > level) {
                    listCounters.remove(listCounters.size() - 1);
                }

                while(listCounters.size() < level) {
                    listCounters.add(1);
                }

                // Only newly opened depths take their type from this tag. A list already open at
                // this depth keeps its ol or ul type.
                while(listOpenTags.size() < level) {
                    if(is_ordered_list) {
                        listOpenTags.add("ol");
                        String list_class = androidx.concurrent.futures.a_2.k(" class=\"", TextFormat.format(listOpenTags.size(), "ol"), "\"");
                        int initialIterationCounter = listCounters.get(listOpenTags.size() - 1);
                        html.append(newline);
                        html.append("<ol start=\"");
                        html.append(initialIterationCounter);
                        html.append("\"");
                        html.append(list_class);
                        html.append(">");
                    } else {
                        listOpenTags.add("ul");
                        String list_class = " class=\"" + TextFormat.format(listOpenTags.size(), "ul") + "\"";
                        html.append(newline);
                        androidx.concurrent.futures.a_2.v(html, "<ul", list_class, ">");
                    }
                }

                String list_class = (is_ordered_list ? "oli" : "uli") + level;
                list_class = " class=\"" + list_class + "\"";
                html.append(newline);
                androidx.concurrent.futures.a_2.v(html, "  <li", list_class, ">");
                if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL) {
                    openTextBlock(html, VerseLabel.joinWithSeparator(viewState.verseNumber, viewState.nextId()), null, viewState);
                }

                // The counter moves past the item just written. A deeper list that is closed loses
                // its counter and restarts at 1 when reopened.
                listCounters.set(level - 1, listCounters.get(level - 1) + 1);
                lastBlockClass = tag;
                viewState.lineOpen = false;

            } else if (markers.contains(MarkerType.BLOCK)) {
                closeInnerDiv(html, viewState);
                closeOuterDiv(html, viewState);
                if (viewState.blockDivOpen) {
                    viewState.blockDivOpen = false;
                    html.append("</div>");
                }

                // Only one block div is open at a time. "zblocke" just closes it. Other block tags
                // open "block" plus their digit, and no digit means "block1".
                if (!tag.equals("zblocke")) {
                    int level = StringUtils.parseDigitsInt(tag);
                    if (level == 0) {
                        level = 1;
                    }
                    openDiv(html, "block" + level);
                    viewState.blockDivOpen = true;
                }
            }


            if (StringUtils.isNotBlank(viewState.bookName)) {
                String html2 = viewState.bookName;
                html2 = renderMarkup(viewState.book, viewState.chapter, html2, stylesheet, viewState);
                if (viewState.displayLevel == DisplayLevel.PHRASE_LEVEL || viewState.expanded) {
                    Annotation style2 = annotationList.findHighlight(viewState.verseNumber);
                    html2 = breakLines(html2, TextFormat.joinIds(viewState.verseId, viewState.verseNumber), style2, viewState);
                }

                if (shouldParseReferences(viewState)) {
                    html2 = processScriptureRefs(html2, stylesheet, model, doc, null);
                }

                // Text inside a "d" block is wrapped in a span of class "d". lastBlockClass holds
                // the tag of the last heading or list item.
                boolean red = lastBlockClass.equals("d");
                if (red) {
                    html.append("<span class=\"");
                    html.append(lastBlockClass);
                    html.append("\">");
                }

                html.append(html2);
                viewState.pendingBreak = true;
                if (red) {
                    html.append("</span>");
                }

                // An explanatory heading stays open while the next entry is "ip" or "im", so the
                // following intro paragraphs go inside it. Sidebars never close it here.
                if (!items.isNamed("Sidebar")) {
                    String nextTag = this.getEntryType(items, index + 1);
                    if (viewState.pendingHeading && !nextTag.equals("ip") && !nextTag.equals("im")) {
                        closeGroupDiv(html, viewState, explanatoryTextCollapsible);
                    }
                }
            }

            if (markers.contains(MarkerType.LIST_ITEM)) {
                closeInnerDiv(html, viewState);
                html.append("</li>");
                String nextTag = this.getEntryType(items, index + 1);
                if(StringUtils.isNotBlank(nextTag)) {
                    // Lists stay open across consecutive list items. The first entry that is not a
                    // list item closes every open list and resets all counters.
                    if (!MarkupEntry.elementsOf(getTextStyleCatalog().findEntry(nextTag)).contains(MarkerType.LIST_ITEM)) {
                        while(!listOpenTags.isEmpty()) {
                            html.append(newline);
                            html.append("</");
                            html.append(listOpenTags.get(listOpenTags.size() - 1));
                            html.append(">");
                            listOpenTags.remove(listOpenTags.size() - 1);
                        }

                        listCounters.clear();
                    }
                }

            }

            ++index;
        }

        // Same closing order as before a verse or heading: footnote div, verse-by-verse block,
        // then note div.
        closeInnerDiv(html, viewState);
        writeVerseByVerse(html, stylesheet, viewState);
        closeOuterDiv(html, viewState);

        if (items.isNamed("Chapter")) {
            appendSectionContent(InsertPosition.BOTTOM, html, stylesheet, viewState);
        }

    }

    public boolean inlineStyles = true;
    public ArrayList chapterNotes;

    /**
     * The value is divided by 1000 before formatting, so 1500 becomes 1.5. Commas become dots, so
     * a locale with a decimal comma still gives "1.5".
     */
    public final String formatSeconds(int seconds) {
        return this.numberFormat.format(seconds / 1000.0).replace(',', '.');
    }

    /**
     * Footnote ids are idPrefix plus a zero-based index, so prefix "fn" gives "fn0", "fn1" and so
     * on. One ViewState is shared by every footnote in the list.
     */
    public final void appendFootnotes(List footnotes, String idPrefix, BookModel book, StringBuilder sb) {
        ViewState session = new ViewState();
        int footnoteIndex = 0;
        for (DisplaySettings note : (List<DisplaySettings>) footnotes) {
            String key = idPrefix + footnoteIndex;
            androidx.concurrent.futures.a_2.w(sb, LINE_SEPARATOR, "<aside epub:type=\"footnote\" id=\"", key, "\">");
            sb.append("<div>");
            sb.append("<sup>");
            sb.append(note.name);
            sb.append("</sup>");
            sb.append(this.titleBlock("vsp", spaceEntity));
            sb.append(this.renderContent(book, null, this.writeFootnotes(note, null, book, session), session));
            sb.append("</div>");
            sb.append("</aside>");
            ++footnoteIndex;
        }
    }

    public final String formatText(String text, ApiRequestBuilder content, ViewState state) {
        String updated = text;
        // context2 must be set before convertLinks runs. Text without '[' skips bracket
        // expansion.
        if (text.contains("[")) {
            this.context2 = content;
            updated = this.convertLinks(text, "text");
        }
        if (updated.contains("\\fig")) {
            if (this.showIllustrations) {
                BookDocument verse = this.currentVerse;
                PlayButtonSize display = PlayButtonSize.HIDDEN;
                ReaderSession ko = (ReaderSession)this.context;
                String value = ko.readerSettings.getSettings().getString("display-images-in-bible-text", "normal");
                PlayButtonSize mode = value == null ? null : (PlayButtonSize)PlayButtonSize.byValue.get(value);
                // Figures are rendered unless the verse has a language and the image setting
                // resolves to HIDDEN. A null setting gives a null mode, and figures are still
                // rendered.
                if (!BookDocument.hasLanguage(verse) || mode != PlayButtonSize.HIDDEN) {
                    Pattern pattern = namedPattern;
                    // The pattern is compiled once and cached. It is non-greedy, so each figure
                    // ends at its own closing marker.
                    if (pattern == null) {
                        namedPattern = this.compilePattern("\\\\fig (.*?)\\\\fig\\*");
                    }
                    Matcher figMatcher = namedPattern.matcher(updated);
                    StringBuffer buffer = new StringBuffer(updated.length());
                    int cursor = 0;
                    while (figMatcher.find()) {
                        String inner = figMatcher.group(1);
                        // This is the text between the end of the previous figure and the start of
                        // this one.
                        String prefix = updated.substring(cursor, figMatcher.start());
                        ArrayList parts = StringUtils.splitOn(inner, '|', false);
                        String caption = "";
                        String source;
                        String ref;
                        // This is the attribute form "caption|src=... ref=...". Any other shape is
                        // read by position.
                        if (parts.size() == 2 && ((String)parts.get(1)).contains("=")) {
                            caption = (String)parts.get(0);
                            AttributeList attrs = new AttributeList((String)parts.get(1), null);
                            source = attrs.hasAttribute("src") ? attrs.getValueOrNull("src") : "";
                            ref = attrs.hasAttribute("ref") ? attrs.getValueOrNull("ref") : "";
                        } else {
                            String candidate = "";
                            if (parts.size() > 1) {
                                candidate = ((String)parts.get(1)).trim();
                                // The second part is kept as the source only if its extension is
                                // an image type.
                                if (!TextFormat.isImagePath(candidate)) {
                                    candidate = "";
                                }
                            }
                            source = candidate;
                            // Fall back to the first part that names an image file.
                            if (StringUtils.isBlank(candidate)) {
                                Iterator iterator = parts.iterator();
                                while (iterator.hasNext()) {
                                    String trimmed = ((String)iterator.next()).trim();
                                    if (!TextFormat.isImagePath(trimmed)) continue;
                                    source = trimmed;
                                    break;
                                }
                            }
                            // In the positional form, parts 5 and 6 are the caption and ref.
                            // Missing parts give empty strings.
                            String sizhd = parts.size() > 5 ? ((String)parts.get(5)).trim() : "";
                            String siztbl = parts.size() > 6 ? ((String)parts.get(6)).trim() : "";
                            caption = sizhd;
                            ref = siztbl;
                        }
                        String rendered = this.renderImage(content, prefix, source, caption, ref, state);
                        String copy = "";
                        String replaced = copy + rendered;
                        // quoteReplacement keeps '$' and '\' in the rendered HTML from being read
                        // as group references.
                        figMatcher.appendReplacement(buffer, Matcher.quoteReplacement(replaced));
                        cursor = figMatcher.end();
                    }
                    figMatcher.appendTail(buffer);
                    updated = buffer.toString();
                }
            }
            if (updated.contains("\\fig")) {
                // Figures that were not rendered are removed along with their content. [\s\S] lets
                // a figure span line breaks.
                updated = updated.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*", "");
            }
        }
        if (updated.contains("\\")) {
            HashSet openedTags = new HashSet();
            int len = updated.length();
            int backslash = 0;
            // This scans for a marker that opens a second time. Only names followed by a space or
            // no-break space count as openers. Closers end in '*' and are skipped.
            while (backslash < len) {
                if (updated.charAt(backslash) != '\\') {
                    ++backslash;
                    continue;
                }
                int nameStart = backslash + 1;
                if (nameStart < len && updated.charAt(nameStart) == '+') {
                    nameStart = backslash + 2;
                }
                backslash = nameStart;
                while (backslash < len && Character.isLetterOrDigit(updated.charAt(backslash))) {
                    ++backslash;
                }
                if (backslash <= nameStart || backslash >= len) continue;
                char nextChar = updated.charAt(backslash);
                // If the name was not seen before, the scan continues. A repeated opener triggers
                // the rewrite below.
                if (nextChar != ' ' && nextChar != '\u00a0' || openedTags.add(updated.substring(nameStart, backslash))) continue;
                // A marker opens again before it is closed: mark nested ones with '+'.
                Matcher balance = TextFormatter.markupPattern.matcher(updated);
                ArrayDeque<String> stack = new ArrayDeque<>();
                StringBuilder out = new StringBuilder(updated.length());
                int lastEnd = 0;
                while (balance.find()) {
                    out.append(updated, lastEnd, balance.start());
                    String plus = balance.group(1);
                    String tag = balance.group(2);
                    String trail = balance.group(3);
                    // A closer removes the most recently pushed matching opener. It is written
                    // with '+' when that opener was nested.
                    if ("*".equals(trail)) {
                        String top = null;
                        for (String string : stack) {
                            if (!string.equals(tag) && !string.equals("+" + tag)) continue;
                            top = string;
                            stack.remove((Object)string);
                            break;
                        }
                        if (top != null && top.startsWith("+")) {
                            androidx.concurrent.futures.a_2.v(out, "\\+", tag, "*");
                        } else {
                            androidx.concurrent.futures.a_2.w(out, "\\", plus, tag, "*");
                        }
                    } else {
                        // If an opener of the same name is already open, this one is written as
                        // "\+tag". For example, "\w a \w b\w* \w*" becomes "\w a \+w b\+w* \w*".
                        Iterator iterator = stack.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                stack.push(tag);
                                out.append("\\").append(plus).append(tag).append(trail);
                                break;
                            }
                            String listOpen = (String)iterator.next();
                            if (!listOpen.equals(tag) && !listOpen.equals("+" + tag)) continue;
                            stack.push("+" + tag);
                            out.append("\\+").append(tag).append(trail);
                            break;
                        }
                    }
                    lastEnd = balance.end();
                }
                out.append(updated, lastEnd, updated.length());
                updated = out.toString();
                // One rewrite pass covers every marker, so scanning stops here.
                break;
            }
            if (wordMatcher == null) {
                // The backreferences require the closer to carry the same '+' and name as its
                // opener. Because of this, an outer marker never ends at a nested closer. Names
                // must start with a lowercase letter.
                wordMatcher = Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)").matcher("");
            }
            Matcher wm = wordMatcher;
            boolean found;
            // Repeat until no closed marker is left, so nested markers are replaced too.
            do {
                wm.reset(updated);
                StringBuffer swordBuff = new StringBuffer(updated.length());
                found = false;
                while (wm.find()) {
                    String tag = wm.group(2);
                    // vp maps to span "v", and va is wrapped in parentheses, so "\va 3\va*"
                    // becomes span "va" holding "(3)". sup becomes a plain <sup>, and any other
                    // tag becomes a span named after itself.
                    wm.appendReplacement(swordBuff, Matcher.quoteReplacement(tag.equals("vp") ? this.titleBlock("v", wm.group(3)) : (tag.equals("fv") ? this.titleBlock("fv", wm.group(3)) : (tag.equals("va") ? this.titleBlock("va", "(" + wm.group(3) + ")") : (tag.equals("sup") ? androidx.concurrent.futures.a_2.k("<sup>", wm.group(3), "</sup>") : this.titleBlock(tag, wm.group(3)))))));
                    found = true;
                }
                wm.appendTail(swordBuff);
                updated = swordBuff.toString();
            } while (found);
        }
        // '~' and the no-break space are both replaced by the space string.
        String spaced = updated.replace("~", spaceEntity).replace("\u00a0", spaceEntity);
        // Zero-width spaces become <wbr> only when word breaks are allowed.
        if (this.allowWordBreaks && spaced.contains("\u200b")) {
            spaced = spaced.replace("\u200b", "<wbr>");
        }
        // The plain space inside guillemets and before '?' or '!' is swapped for the space string.
        String typo = spaced.replace("\u00ab ", "\u00ab" + spaceEntity).replace(" \u00bb", spaceEntity + "\u00bb").replace(" ?", spaceEntity + "?").replace(" !", spaceEntity + "!");
        // " // " and a trailing " //" collapse to one space.
        typo = typo.contains("//") ? typo.replace(" // ", " ").replace(" //", " ") : typo;
        return typo.contains("\\zbr") ? typo.replaceAll("\\\\zbr", "<br/>") : typo;
    }

    public final void writeHead(BookDocument page, BookModel book, Section content) {
        this.writeLine("<head>");
        this.writeCharset();
        int viewerType = com.bumptech.glide.EnumOrdinal.a(this.format);
        // Type 0 writes only the viewport and type 1 only the title. Type 2 writes both and
        // appends scripts.
        switch (viewerType) {
            case 0: {
                this.writeViewport();
                break;
            }
            case 1: {
                this.appendTitle(page, content);
                break;
            }
            case 2: {
                this.writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
                this.appendTitle(page, content);
                this.writeLine("");
                appendScriptIncludes(this.output);
            }
        }
        // Styles are either inlined or linked through stylesheetHref, never both.
        if (this.inlineStyles) {
            this.writeLine("<style type=\"text/css\">");
            this.appendStyles(this.output, book, page);
            this.writeLine("</style>");
        } else {
            this.writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + this.stylesheetHref + "\" />");
        }
        if (this.includeScripts) {
            this.writePage(this.output, book, page, content);
        }
        this.writeLine("</head>");
        this.writeLine("");
    }


    /**
     * Builds the full <body>...</body> markup for one section. The output depends on format: 3
     * adds navigation, a content wrapper and an audio player; 2 adds the picture and the footnote
     * lists; 1 adds the selection and bookmark script. This also resets footnoteIndex, overwrites
     * allowedChars, clears the section's progress builder and may create book.majorTitles.
     */
    public final String renderBody(BookDocument book, BookModel controller, Section section) {
        ReaderSession session = this.book;
        boolean editView = format == 3;
        boolean appearanceView = format == 2;
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        // The order matters. Spaces are dropped first, so a literal "\s" pair is the only way to
        // keep a spaceEntity, and unicode escapes are decoded last. For example "a b\sc" becomes "ab c".
        this.allowedChars = StringUtils.unescapeUnicode(session.getPhraseEndChars(controller, book).replace(" ", "").replace("\\s", " "));
        ApiRequestBuilder pages = section.progress;
        pages.clearAll();
        String bodyClass = viewMode(book);
        String direction = ((Declarations) settings.styleSheet.findRule("body").declarations).getValue("direction");
        String dir = " dir=\"" + direction + '\"';
        String field = ReaderSession.getLanguage(controller, book);
        // The lang attribute is added only when the language is not blank.
        String lang = StringUtils.isNotBlank(field) ? " lang=\"" + field + '\"' : "";
        builder.append("<body class=\"").append(bodyClass).append('\"').append(dir).append(lang).append('>').append(BaseHtmlWriter.LINE_SEPARATOR).append(BaseHtmlWriter.LINE_SEPARATOR);

        if (editView) {
            writeNavigation(builder, book, section);
            builder.append("<div id=\"content\">").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        // The section label is used as the picture source, only for picture-story books in the
        // edit or appearance view, and only when the label is not blank.
        if ((editView || appearanceView) && book.isPictureStoryType() && StringUtils.isNotBlank(section.label)) {
            builder.append("<img src=\"").append(resolveLink(section.label, controller, book)).append("\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        // Footnote numbering starts again at 0 for every rendered body.
        footnoteIndex = 0;
        if (null != pages) {
            pages.clearAll();
        }

        // Title entries are written only for sections at level 0 or 1. An entry type found in
        // ALIASES is replaced by the mapped tag, and any other type is used as the tag name
        // directly.
        if (section.level <= 1) {
            ViewState state = new ViewState();
            ApiRequestBuilder apiBuilder = section.progress;
            // Creates an empty title list on the book when none exists, so the book is changed
            // even if it has no titles.
            FontFaceList entries = book.majorTitles == null ? (book.majorTitles = new FontFaceList()) : book.majorTitles;
            for (Object item : entries) {
                ContentEntry entry = (ContentEntry) item;
                String tag = entry.type;
                // ALIASES maps an entry type to the tag that is emitted for it.
                String key = (String) ALIASES.get(tag);
                if (key != null) {
                    tag = key;
                }
                String content = renderMarkup(controller, book, entry.content, apiBuilder, state);
                builder.append(renderBlock(tag, null, titleBlock(tag, content)));
            }
            // Two empty <b> elements always follow the title block, even when there are no titles.
            builder.append(renderBlock("b", null, "")).append(renderBlock("b", null, ""));
        }

        // A locked section shows the intro page's entries and uses the intro page's progress, not
        // its own.
        if (section.locked) {
            Section intro = book.getIntroPage();
            renderItems(intro.getEntries(), controller, book, intro, builder, intro.progress);
        } else {
            renderItems(section.getEntries(), controller, book, section, builder, section.progress);
        }

        // In this mode the highlight footnotes ("f") are always passed, with an empty list created
        // if needed. The bookmark footnotes ("e") are written only when there are any.
        if (format == 2) {
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("<div>&#160;</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
            if (null == pages.highlights) {
                pages.highlights = new ArrayList();
            }
            appendFootnotes((List) pages.highlights, "f", controller, builder);
            if (!(pages.bookmarks == null || ((ArrayList) pages.bookmarks).isEmpty())) {
                if (null == pages.bookmarks) {
                    pages.bookmarks = new ArrayList();
                }
                appendFootnotes((List) pages.bookmarks, "e", controller, builder);
            }
        }

        // Holds the footer texts already written. A child footer whose text equals an earlier one
        // is skipped, and an <hr/> goes between distinct footers.
        List appended = new ArrayList();
        String footerContent = renderFooter(controller, book);
        if (StringUtils.isNotBlank(footerContent)) {
            // The footer from the first panel's book gets plain "footer"; any other book adds
            // "footer-pane2".
            String footerClass = controller == session.getFirstPanelBook() ? "footer" : "footer footer-pane2";
            builder.append("<div class=\"").append(footerClass).append("\">");
            appendFooterLines(builder, footerContent);
            appended.add(footerContent);
        }

        MediaExportHandler[] children = footerEntries;
        if (children != null) {
            for (MediaExportHandler child : children) {
                if (null != child) {
                    // Each footer entry supplies its own book model and document, so its footer is
                    // rendered from that pair.
                    String childFooter = renderFooter((BookModel) child.controller, (BookDocument) child.host);
                    if (StringUtils.isNotBlank(childFooter) && !appended.contains(childFooter)) {
                        if (!appended.isEmpty()) {
                            builder.append("<hr/>");
                        } else {
                            builder.append("<div class=\"").append(child.controller == session.getFirstPanelBook() ? "footer" : "footer footer-pane2").append("\">");
                        }
                        appendFooterLines(builder, childFooter);
                        appended.add(childFooter);
                    }
                }
            }
        }
        // The footer wrapper is closed only when at least one footer text was appended.
        if (!appended.isEmpty()) {
            builder.append("</div>");
        }

        builder.append(BaseHtmlWriter.LINE_SEPARATOR);
        if (editView) {
            builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
            String mediaUrl = "";
            // An audio player is produced only in the edit view, with audio enabled and media that
            // has a label. If there are segments, the first segment's file is used; otherwise the
            // primary timing's file is used.
            if (audioEnabled) {
                PlaybackState media = book.getPageMedia(section);
                if (media != null && media.hasLabel()) {
                    String mediaFile;
                    if (media.hasSegments()) {
                        List segments = (List) media.getSegments();
                        app.captions.MediaItem2 mediaItem = (app.captions.MediaItem2) segments.get(0);
                        mediaFile = mediaItem.fileName;
                    } else {
                        mediaFile = media.getPrimaryTiming().fileName;
                    }
                    SettingsList mediaSettings = session.readerSettings.getSettings();
                    // When the setting is "path", the media's directory is replaced by the
                    // configured base path and only the file name is kept.
                    if (mediaSettings.getString("export-html-audio-path-type", "").equals("path")) {
                        String basePath = mediaSettings.getString("export-html-audio-path", "");
                        String fileName = StringUtils.getFileName(mediaFile);
                        mediaUrl = TextFormat.concat(basePath, "/", fileName);
                    } else {
                        if (!mediaFile.contains("\\") && !mediaFile.contains("/")) {
                            // value is read but not used
                            char[] hexDigits = StringUtils.HEX_DIGITS;
                        }
                        String convertedPath = mediaFile.replace('\\', '/');
                        mediaUrl = "file://" + convertedPath;
                    }
                }
            }

            if (StringUtils.isNotBlank(mediaUrl)) {
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("<div id=\"toolbar-bottom\">").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("<div class=\"audio-player\">");
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("  <audio id=\"audio\" controls>");
                builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                String ext;
                if (!(ext = StringUtils.getExtension(mediaUrl)).equalsIgnoreCase("webm") && !ext.equalsIgnoreCase("3gp")) {
                    mediaUrl = mediaUrl.replace(" ", "%20");
                    builder.append("    <source id=\"audio1\" src=\"").append(mediaUrl).append("\" />");
                    builder.append(BaseHtmlWriter.LINE_SEPARATOR);
                } else {
                    mediaUrl = StringUtils.removeExtension(mediaUrl).replace(" ", "%20");
                    builder.append("    <source id=\"audio1\" src=\"").append(mediaUrl).append(".").append(ext).append("\" type=\"audio/").append(ext).append("\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                    builder.append("    <source id=\"audio2\" src=\"").append(mediaUrl).append(".caf").append("\" type=\"audio/x-caf\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                    builder.append("    <source id=\"audio3\" src=\"").append(mediaUrl).append(".mp3").append("\" type=\"audio/mp3\" />").append(BaseHtmlWriter.LINE_SEPARATOR);
                }
                builder.append("  </audio>").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR);
                builder.append("</div>").append(BaseHtmlWriter.LINE_SEPARATOR).append(BaseHtmlWriter.LINE_SEPARATOR);
            }
        }

        // The selection script reports to its host by navigating to pseudo-URLs such as
        // "SELECT-id", "DESELECT-id", "TEXT-SELECTED-x,y" and "B-index".
        if (format == 1) {
            openScript(builder);
            builder.append("function onClickText(e) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    var target = e.target;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Climbs from the clicked node to the nearest selectable "seltxt" element or anchor.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    while (!isSelectableText(target) && !isClickable(target)) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        target = target.parentNode;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (isSelectableText(target)) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var id = removeIdSuffixes(target.id);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (target.className.indexOf('selected') < 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            window.location.href = 'SELECT-' + id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        else {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            window.location.href = 'DESELECT-' + id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("document.addEventListener('selectionchange', function() {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   var sel = window.getSelection();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   if (sel.rangeCount > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var range = sel.getRangeAt(0);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var rect = range.getBoundingClientRect();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      var selectedText = sel.toString();");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      if (selectedText.length > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("      }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("   }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("});");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("els = document.getElementsByTagName('div');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("for (var i = 0; i < els.length; i++) {");
            // Only divs with class "seltxt" and a non-empty id get the click handler.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        els[i].addEventListener('click', onClickText, false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function modifyClassOfElements(id, clsName, select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElement(id, clsName, select);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Touches the base id, then the letter-suffixed ids "a" to "z" in order, stopping at
            // the first letter with no element. For "v12" that is "v12", "v12a", "v12b" and so on.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var i = 97; i <= 122; i++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var letter = String.fromCharCode(i);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function modifyClassOfElement(id, clsName, select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var found = false;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var i = 0;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var el = document.getElementById(id);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    while (el) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (select) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            if (el.className.indexOf(clsName) < 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("                el.className = clsName + ' ' + el.className;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        else {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            el.className = el.className.replace(clsName, '');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        i++;");
            // Each id can continue over several elements named id+'+1', id+'+2' and so on. The
            // walk stops at the first gap, and the function returns true only if the base id
            // existed.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        el = document.getElementById(id + '+' + i);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        found = true;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return found;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function isSelectableText(target) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return (target.className.indexOf('seltxt') >= 0);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function isClickable(target) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return (target.tagName == 'A');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function selectElements(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, 'selected', true);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function deselectElements(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, 'selected', false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function deselectAllElements() {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var els = document.getElementsByTagName('div');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var i = 0; i < els.length; i++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        if (els[i].id != '') {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("            els[i].className = els[i].className.replace('selected', '');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function highlightElements(id, penIndex) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var styleName = 'hlp' + penIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    modifyClassOfElements(id, styleName, true);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function removeHighlightingFromElements(id) {");
            // Highlight pens are the ten classes "hlp0" to "hlp9". Removing a highlight clears all
            // ten, because the pen in use is not tracked.
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    for (var penIndex = 0; penIndex < 10; penIndex++) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        var styleName = 'hlp' + penIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        modifyClassOfElements(id, styleName, false);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            // Strips a continuation suffix and any letter suffix, keeping the id up to the end of
            // its first number or number range. For example "v12-14b+2" becomes "v12-14b" after
            // the '+' cut, the match is "12-14", and the result is "v12-14".
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("function removeIdSuffixes(id) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (id.indexOf('+') > 0) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        id = id.substring(0, id.indexOf('+'));");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    if (num) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("        id = id.substring(0, id.indexOf(num) + num.length);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    }");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    return id;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("}");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            // The icon URL is resolved once and embedded into the script text. Each bookmark is a
            // span with id 'bookmark'+index, linking to "B-"+index and appended to the element
            // 'bookmarks'+sectionId.
            String bookmarkIcon = imagePath("ic_bookmark_24_red.png");
            builder.append("function addBookmark(sectionId, linkIndex) {");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var parentElement = document.getElementById('bookmarks' + sectionId);");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR).append("    var bookmarkSpan = document.createElement('span');");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    bookmarkSpan.id = 'bookmark' + linkIndex;");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"").append(bookmarkIcon).append("\" class=\"annotation-bookmark\"/>' + '</a>';");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    parentElement.appendChild(bookmarkSpan);").append(BaseHtmlWriter.LINE_SEPARATOR).append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("function removeBookmark(index) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    var el = document.getElementById('bookmark' + index);").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("    el.parentNode.removeChild(el);").append(BaseHtmlWriter.LINE_SEPARATOR);
            builder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR).append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            closeScript(builder);
        }

        // The collapsible and plan-progress scripts share one script block, which is written only
        // when at least one of them added text.
        StringBuilder scriptBuilder = new StringBuilder();
        if (collapsibleEnabled) {
            scriptBuilder.append("var coll = document.getElementsByClassName(\"collapsible-button\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("var i;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("for (i = 0; i < coll.length; i++) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    coll[i].addEventListener(\"click\", function() {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        this.classList.toggle(\"active\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        var content = this.nextElementSibling;").append(BaseHtmlWriter.LINE_SEPARATOR);
            // A collapsible panel toggles between no height limit and its current scrollHeight in
            // pixels.
            scriptBuilder.append("        if (content.style.maxHeight) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("            content.style.maxHeight = null;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        } else {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("            content.style.maxHeight = content.scrollHeight + \"px\";").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        }").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    });").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        if (session.hasAudioPlayback()) {
            scriptBuilder.append("var els = document.getElementsByClassName(\"plan-progress-button\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("var i;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("for (i = 0; i < els.length; i++) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    els[i].addEventListener(\"click\", function(e) {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        var target = e.target;").append(BaseHtmlWriter.LINE_SEPARATOR);
            // Walks up to the first ancestor with an id and navigates to that id.
            scriptBuilder.append("        while (target.id == '') { target = target.parentNode; }").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("        window.location.href = target.id;").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    });").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("function hidePlanProgressBlock() {").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    var el = document.getElementById(\"plan-progress\");").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("    el.style.display = \"none\";").append(BaseHtmlWriter.LINE_SEPARATOR);
            scriptBuilder.append("}");
            scriptBuilder.append(BaseHtmlWriter.LINE_SEPARATOR);
        }

        if (scriptBuilder.length() > 0) {
            builder.append("");
            builder.append(BaseHtmlWriter.LINE_SEPARATOR);
            openScript(builder);
            builder.append(scriptBuilder);
            closeScript(builder);
        }

        builder.append("</body>");
        return builder.toString();
    }

    public MenuItemType readerType = MenuItemType.BOOK;
    public boolean linkCrossrefs;
    public int audioStart;
    public String nextBookLink;
    public String prevBookLink;
    public boolean showNavigation;

    public final void writePage(StringBuilder builder, BookModel book, BookDocument page, Section section)
   {
      BaseHtmlWriter.appendLine(builder, "");

      boolean usesHls = (section != null && section.progress != null &&
              section.progress.ensureNotes() != null &&
              section.progress.ensureNotes().hasHlsOrGospel());

      // hls.js is loaded as its own script tag, only when the footnotes or the section's notes
      // report HLS use. It comes before the inline script that calls Hls.
      if ((verseMedia != null && verseMedia.hasHlsOrGospel()) || usesHls)
      {
         builder.append("<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
         builder.append(LINE_SEPARATOR);
      }

      openScript(builder);
      builder.append("");
      builder.append(LINE_SEPARATOR);

      switch (readerType)
      {
      case BOOK:
         builder.append("function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("    var steps = time_elapsed / 50;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var green_change = (startcolor[1] - endcolor[1]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         // currentcolor is the caller's startcolor array itself, so the fade changes that array in
         // place; pass a fresh array on each call. With time_elapsed 1000 there are 20 ticks of 50
         // ms. Fading blue from 0 to 255 subtracts -12.75 on each tick.
         builder.append("    var currentcolor = startcolor;");
         builder.append(LINE_SEPARATOR);
         builder.append("    var displaycolor = [0,0,0];");
         builder.append(LINE_SEPARATOR);
         builder.append("    var stepcount = 0;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("    var timer = setInterval(function(){");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[0] -= red_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[1] -= green_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    currentcolor[2] -= blue_change;");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[0] = parseInt(currentcolor[0]);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[1] = parseInt(currentcolor[1]);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    displaycolor[2] = parseInt(currentcolor[2]);");
         builder.append(LINE_SEPARATOR);
         builder.append("");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    stepcount += 1;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    if (stepcount >= steps) {");
         builder.append(LINE_SEPARATOR);
         builder.append("\t        element.style.backgroundColor = finalcolor;");
         builder.append(LINE_SEPARATOR);
         builder.append("\t        clearInterval(timer);");
         builder.append(LINE_SEPARATOR);
         builder.append("\t    }");
         builder.append(LINE_SEPARATOR);
         builder.append("\t}, 50);");
         builder.append(LINE_SEPARATOR);
         builder.append("}");
         builder.append(LINE_SEPARATOR);

         // The video helper functions are written only when the book has online videos.
         if (!this.book.videos.isEmpty())
         {
            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("function playOnlineVideo(id, url) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    var htmlVideo = \"\";");
            builder.append(LINE_SEPARATOR);
            // .m3u8 URLs play through hls.js when it is supported, or through native HLS when
            // canPlayType accepts the type. Any other URL is embedded as an iframe. Date.now()
            // gives each new video element its own id.
            builder.append("    if (url.includes(\".m3u8\")) {");
            builder.append(LINE_SEPARATOR);
            builder.append("        var videoId = \"video-\" + Date.now();");
            builder.append(LINE_SEPARATOR);
            builder.append("        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("        el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("        var video = document.getElementById(videoId);");
            builder.append(LINE_SEPARATOR);
            builder.append("        if (Hls.isSupported()) {");
            builder.append(LINE_SEPARATOR);
            builder.append("            var hls = new Hls();");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.loadSource(url);");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.attachMedia(video);");
            builder.append(LINE_SEPARATOR);
            builder.append("            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
            builder.append(LINE_SEPARATOR);
            builder.append("        }");
            builder.append(LINE_SEPARATOR);
            builder.append("        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
            builder.append(LINE_SEPARATOR);
            builder.append("            video.src = url;");
            builder.append(LINE_SEPARATOR);
            builder.append("            video.addEventListener(\"canplay\", function() { video.play(); });");
            builder.append(LINE_SEPARATOR);
            builder.append("        }");
            builder.append(LINE_SEPARATOR);
            builder.append("    } else {");
            builder.append(LINE_SEPARATOR);
            builder.append("        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"frameborder=\\\"0\\\" \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
            builder.append(LINE_SEPARATOR);
            builder.append("            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
            builder.append(LINE_SEPARATOR);
            builder.append("        el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("    }");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);

            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("function playVideoFile(id, filename) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    var htmlVideo = \"<video controls autoplay>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    htmlVideo = htmlVideo + \"</video>\";");
            builder.append(LINE_SEPARATOR);
            builder.append("    el.innerHTML = htmlVideo;");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);

            builder.append("");
            builder.append(LINE_SEPARATOR);
            // resetVideo empties the container and does not use its url argument.
            builder.append("function resetVideo(id, url) {");
            builder.append(LINE_SEPARATOR);
            builder.append("    var el = document.getElementById(id);");
            builder.append(LINE_SEPARATOR);
            builder.append("    el.innerHTML = \"\";");
            builder.append(LINE_SEPARATOR);
            builder.append("}");
            builder.append(LINE_SEPARATOR);
         }

         break;
      case DOCUMENT:
         // DOCUMENT output needs both page and section. Without them, only the empty script
         // wrapper is written.
         if (page != null && section != null)
         {
            ItemList items = null;
            // getPageMedia may return null and the extras may be empty. In either case the timing
            // array and its window-load handler are not written.
            PlaybackState playback = page.getPageMedia(section);
            if (playback != null)
            {
               items = playback.getExtras();
            }

            if ((items != null) && !items.isEmpty())
            {
               builder.append("// Audio");
               builder.append(LINE_SEPARATOR);
               builder.append("$(window).load(function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var pop = Popcorn(\"#audio\");");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var timings = [");
               builder.append(LINE_SEPARATOR);

               // -1 means no start has been seen yet. The first kept entry sets audioStart, and
               // each later one moves audioStop, so the pair spans from the first kept clip to the
               // last. Both are fields, so their values outlive this call.
               audioStart = -1;
               audioStop = 0;
               String HHMMSS, fromHHMMSS, toHHMMSS;
               boolean isSingleFile = page.isSingleFile();
               int i = 0;
               for (VerseLabel label : (ArrayList<VerseLabel>) items)
               {
                  // In single-file mode only labels whose verse digits equal this section's level
                  // are kept. In all other cases every label is written.
                  if (!isSingleFile || (StringUtils.parseDigitsInt(label.verse) == section.level))
                  {
                     int start = label.chapter;
                     // An entry ends 250 before the next value in number. When number does not lie
                     // after start, the end is start plus 10000 instead. For chapter 12000 and
                     // number 15000 the end is 14750. For number 9000 it is 22000. Math.max keeps
                     // end from falling below start.
                     int end = (label.number > start) ? label.number - 250 : start + 10000;
                     end = Math.max(end, start);

                     if (isSingleFile)
                     {
                        if (audioStart < 0)
                           audioStart = start;
                        audioStop = end;
                     }

                     fromHHMMSS = formatSeconds(start);
                     toHHMMSS = formatSeconds(end);
                     // Any "=" in a label becomes "-" before the label is placed inside the quoted
                     // JavaScript string.
                     HHMMSS = TextFormat.concat((("    { label: \"" + label.label().replace("=", "-")) + "\", start: "), fromHHMMSS, ", end: ");
                     HHMMSS = TextFormat.concat(HHMMSS, toHHMMSS, " }");
                     i++;

                     if (i < items.size())
                        HHMMSS = TextFormat.concat(HHMMSS, ",");
                     builder.append(HHMMSS);
                     builder.append(LINE_SEPARATOR);
                  }
               }

               builder.append("];");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("initAudioTimings(pop, timings);");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);

               builder.append("");
               builder.append(LINE_SEPARATOR);
            }

            builder.append("$(document).ready(function() {");
            builder.append(LINE_SEPARATOR);

            // These listeners keep playback inside startTime to stopTime. Playback that is ready
            // before startTime jumps forward to it. Passing stopTime pauses and rewinds to
            // startTime.
            if ((audioStart > 0) || page.isSingleFile())
            {
               builder.append("// Audio start and stop times");
               builder.append(LINE_SEPARATOR);
               builder.append((("var startTime = " + formatSeconds(audioStart)) + ";"));
               builder.append(LINE_SEPARATOR);
               builder.append((("var stopTime  = " + formatSeconds(audioStop)) + ";"));
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("var audio = document.getElementById(\"audio\");");
               builder.append(LINE_SEPARATOR);
               builder.append("audio.addEventListener('canplaythrough', function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("   if (this.currentTime < startTime) {");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.currentTime = startTime;");
               builder.append(LINE_SEPARATOR);
               builder.append("   }");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("audio.addEventListener('timeupdate', function() {");
               builder.append(LINE_SEPARATOR);
               builder.append("   if (this.currentTime > stopTime) {");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.pause();");
               builder.append(LINE_SEPARATOR);
               builder.append("      this.currentTime = startTime;");
               builder.append(LINE_SEPARATOR);
               builder.append("   }");
               builder.append(LINE_SEPARATOR);
               builder.append("});");
               builder.append(LINE_SEPARATOR);
               builder.append("");
               builder.append(LINE_SEPARATOR);
            }

            // section.progress is read without a null check, so this branch needs it set whenever
            // page and section are given.
            ApiRequestBuilder notes = section.progress;
            if (((notes.highlights != null) && !((ArrayList) notes.highlights).isEmpty()) || (
               (notes.languages != null) && !notes.languages.isEmpty()) || (
                    (notes.bookmarks != null) && !((ArrayList) notes.bookmarks).isEmpty()))
            {
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("// Footnotes and Cross-references");
               builder.append(LINE_SEPARATOR);
               // Highlights and bookmarks both go to the footnotes target, with prefixes F and E.
               // Languages are written as cross-references with prefix X.
               if ((notes.highlights != null) && !((ArrayList) notes.highlights).isEmpty())
               {
                  if (notes.highlights == null)
                     notes.highlights = new ArrayList<>();
                  appendFootnotes(builder, book, (List) notes.highlights, "footnotes", "F");
               }

               if ((notes.bookmarks != null) && !((ArrayList) notes.bookmarks).isEmpty())
               {
                  if (notes.bookmarks == null)
                     notes.bookmarks = new ArrayList<>();
                  appendFootnotes(builder, book, (List) notes.bookmarks, "footnotes", "E");
               }

               if ((notes.languages != null) && !notes.languages.isEmpty())
               {
                  if (notes.languages == null)
                     notes.languages = new ArrayList<>();
                  appendFootnotes(builder, book, notes.languages, "crossrefs", "X");
               }
            }

            if ((notes.versions != null) && !notes.versions.isEmpty())
            {
               builder.append("");
               builder.append(LINE_SEPARATOR);
               builder.append("// Glossary entries");
               builder.append(LINE_SEPARATOR);
               if (notes.versions == null)
                  notes.versions = new ArrayList<>();
               appendFootnotes(builder, book, notes.versions, "glossary", "G");
            }

            builder.append("});");
            builder.append(LINE_SEPARATOR);

            String pageName = page.pageLabel;

            // -1 stays when the page name is not found. The increment below turns it into 0, and
            // turns a found index into a one-based number.
            int sectionIndex = -1;
            if (book.pageLayout != null)
            {
               // indexOf returns -1 when pageName is not among the layout's page names.
               sectionIndex = ((ArrayList) book.pageLayout.cache).indexOf(pageName);
            }
            else
            {
               ResourceList sections = book.sections;
               BookDocument sectionItem = sections.findNamed(pageName);
               if (sectionItem != null)
               {
                  // A hidden section has no slot of its own, so it takes the index of the section
                  // returned by getGroupSection. If that is null, the index stays -1.
                  if (!sectionItem.hiddenFlag)
                  {
                     sectionIndex = sections.indexOf(sectionItem);
                  }
                  else
                  {
                     sectionItem = book.getGroupSection(sectionItem);
                     if (sectionItem != null)
                     {
                        sectionIndex = sections.indexOf(sectionItem);
                     }
                  }
               }
            }

            String urlPrefix = book.imageMap.getFirstNonEmptyText();
            sectionIndex = sectionIndex + 1;
            StringBuilder chapters = new StringBuilder();

            List<Section> pageEntries = page.getVisiblePages();
            if (pageEntries != null)
            {
               // Collapse consecutive chapter numbers into ranges, splitting at the current chapter
               boolean inChapter = false;
               int currentStart = -1;
               int currentLevel = -1;

               Section target = page.secondPage();

               // Each entry is compared against currentLevel before currentLevel moves, so a range
               // that is written ends at the last consecutive level. With levels 1, 2, 3, 5, the
               // range 1 to 3 is written when 5 arrives, and a new run starts at 5.
               for (Section item : pageEntries)
               {
                  if (currentStart < 0)
                  {
                     currentStart = item.level;
                     currentLevel = item.level;
                  }
                  else if (item.level != (currentLevel + 1))
                  {
                     inChapter = true;
                  }
                  else
                  {
                     currentLevel = item.level;
                  }

                  // The target always closes the range it belongs to. With levels 1, 2, 5 and the
                  // target at 5, the range 1 to 2 is written first, then 5 to 5 on its own.
                  if (item == target)
                  {
                     if (inChapter)
                     {
                        appendTimeRange(chapters, currentStart, currentLevel);
                        currentStart = item.level;
                     }
                     currentLevel = item.level;
                     inChapter = true;
                  }

                  if (inChapter)
                  {
                     appendTimeRange(chapters, currentStart, currentLevel);
                     currentStart = item.level;
                     inChapter = false;
                  }

                  currentLevel = item.level;
               }
               if (currentStart >= 0 && pageEntries.get(pageEntries.size() - 1) != target)
               {
                  appendTimeRange(chapters, currentStart, currentLevel);
               }
            }

            // With a blank prefix, found index 2 and page label "L", baseRef is "03-L-". The index
            // is made one-based and padded to two digits.
            String basePath = (StringUtils.isNotBlank(urlPrefix) ? TextFormat.concat(urlPrefix, "-") : "")
                    + StringUtils.zeroPad(sectionIndex, 2) + "-" + page.pageLabel + "-";

            builder.append("");
            builder.append(LINE_SEPARATOR);
            builder.append("// Chapters");
            builder.append(LINE_SEPARATOR);
            // chapters, hasIntro and baseRef are top-level script variables. The chapter-selector
            // link from writeNavigation passes them to toggleChapterMenu, so that link depends on
            // this block being written.
            builder.append((("var chapters = [" + chapters) + "];"));
            builder.append(LINE_SEPARATOR);
            builder.append((("var hasIntro = " + (page.hasFrontMatter() ? "true;" : "false;"))));
            builder.append(LINE_SEPARATOR);
            builder.append((("var baseRef  = \"" + basePath) + "\";"));
            builder.append(LINE_SEPARATOR);
            builder.append("");
            builder.append(LINE_SEPARATOR);
         }

         break;
      default:
         break;
      }
      builder.append("");
      builder.append(LINE_SEPARATOR);
      closeScript(builder);
   }

    /**
    * The checks run in this order: a DOCUMENT reader is always "browser", then verse-by-verse
    * panes, then picture stories. Anything else is "single".
    */
   public final String viewMode(BookDocument page)
   {
      String mode = "single";
      if (readerType == MenuItemType.DOCUMENT)
         mode = "browser";
      else if (settings.paneMode == PaneMode.VERSE_BY_VERSE)
         mode = "verse-by-verse";
      else if (BookDocument.isPictureStory(page))
         mode = "story";

      return mode;
   }

    /**
    * NUMERIC cycles through a to z using footnoteIndex: 0 gives "a", 25 gives "z", and 26 wraps
    * back to "a". NONE cycles through digits the same way, and returns "" when the list is null or
    * empty. UNDERLINE returns alphaChars. Any other caller keeps givenStr, except "+", which takes
    * the next letter. In that last case givenStr must not be null.
    */
   public final String nextLabel(String givenStr, CallerType caller, String alphaChars, ArrayList digits)
   {
      if (caller == null)
         caller = CallerType.DEFAULT;
      String str = givenStr;
      int i;

      switch (caller)
      {
         case ABC:
            // The NUMERIC, NONE and "+" cases all advance the same footnoteIndex, so mixing them
            // shares one sequence.
            i = (footnoteIndex++ % 26);
            str = Character.toString((char)(i + 97));
            break;
         case CUSTOM_SYMBOL:
            str = alphaChars;
            break;
         case CUSTOM_SEQUENCE:
            if (digits != null && !digits.isEmpty())
            {
               i = (footnoteIndex++ % digits.size());
               str = (String)digits.get(i);
            }
            else
            {
               str = "";
            }
            break;
         default:
            if (givenStr.equals("+"))
            {
               i = (footnoteIndex++ % 26);
               str = Character.toString((char)(i + 97));
            }
      }

      return str;
   }

    /**
    * The toolbar is written only when showNavigation is set. Items appear in this order: previous
    * book, previous chapter, book title, chapter, next chapter, next book.
    */
   public final void writeNavigation(StringBuilder builder, BookDocument page, Section section)
   {
      if (showNavigation)
      {
         builder.append("<div id=\"book-menu\"></div>");
         builder.append(LINE_SEPARATOR);
         builder.append("<div id=\"chapter-menu\"></div>");
         builder.append(LINE_SEPARATOR);
         builder.append(LINE_SEPARATOR);
         builder.append("<div id=\"toolbar-top\">");
         builder.append(LINE_SEPARATOR);

         String title = page.displayTitle;
         // Book buttons appear when either book link is non-blank. Chapter buttons also require a
         // page with more than one chapter.
         boolean showBookButtons = StringUtils.isNotBlank(prevBookLink) || StringUtils.isNotBlank(nextBookLink);
         boolean singleChapter = page.isSingleChapter();
         boolean showChapterButtons = !singleChapter
                 && (StringUtils.isNotBlank(prevChapterLink) || StringUtils.isNotBlank(nextChapterLink));

         builder.append("<div class=\"");
         builder.append("navigation-top");
         builder.append("\">");
         builder.append(LINE_SEPARATOR);

         Translator translator = Translator.INSTANCE;
         if (showBookButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + prevBookLink + "' title='"
                    + translator.translate("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         if (showChapterButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + prevChapterLink + "' title='"
                    + translator.translate("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         builder.append("  ");
         String bookLabel = "&nbsp;&nbsp;" + title + "&nbsp;&nbsp;";
         // The title opens the book menu only when book buttons are shown. Otherwise it is plain
         // text.
         if (showBookButtons)
         {
            builder.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
            builder.append(bookLabel);
            builder.append("</a></span>");
         }
         else
         {
            builder.append("<span id=\"book-selector\">");
            builder.append(bookLabel);
            builder.append("</span>");
         }
         builder.append(LINE_SEPARATOR);

         // Single-chapter pages get no chapter selector at all.
         if (section != null && !singleChapter)
         {
            // Intro sections show "i". Other sections show their label, or their level number when
            // the label is blank.
            String chapterLabel = "&nbsp;&nbsp;"
                    + (section.intro ? "i" : StringUtils.isNotBlank(section.label) ? section.label : Integer.toString(section.level))
                    + "&nbsp;&nbsp;";
            if (showChapterButtons)
            {
               builder.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
               builder.append(chapterLabel);
               builder.append("</a></span>");
            }
            else
            {
               builder.append("<span id=\"chapter-selector\">");
               builder.append(chapterLabel);
               builder.append("</span>");
            }
            builder.append(LINE_SEPARATOR);
         }

         if (showChapterButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + nextChapterLink + "' title='"
                    + translator.translate("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         if (showBookButtons)
         {
            builder.append("  ");
            BaseHtmlWriter.appendSpan(builder, "button", "<a href='" + nextBookLink + "' title='"
                    + translator.translate("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
            builder.append(LINE_SEPARATOR);
         }

         builder.append("</div>");
         builder.append(LINE_SEPARATOR);
         builder.append("</div>");
         builder.append(LINE_SEPARATOR);
         builder.append(LINE_SEPARATOR);
      }
   }

    public int sectionIndex;
    public String scriptHref;
    public String fontHref;
    public boolean rightToLeft;
    public DecimalFormat decimalFormat;
    public String imageFolder;
    public String audioFolder;

    public final void renderVerse(String verseNum, StringBuilder html, ViewState state)
    {
        if (!showVerseNumbers)
            return;
        String numText = state.book.localizeDigits(state.chapter, verseNum);
        ViewerSettings style = state.book.getStyle(state.chapter);
        boolean hasRange = numText.contains("-");
        String cssClass;
        if (style.verseMarker == VerseMarkerStyle.END_OF_AYAH)
        {
            // Prefixes a right-to-left mark and the end-of-ayah sign. In a range every hyphen also
            // gets its own sign, so "3-5" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5". The extra
            // mark before the hyphen is added only when the localized digits lack one.
            numText = "&#x200f;&#x06dd;".concat(numText);
            if (hasRange) {
                numText = numText.contains("&#x200f;-") ? numText.replace("-", "-&#x06dd;") :
                                   numText.replace("-", "&#x200f;-&#x06dd;");
            }
            cssClass = "v ayah";
        }
        else if (style.isRightToLeft() && style.fontFamily == ScriptType.DEFAULT)
        {
            numText = "&#x200f;".concat(numText);
            // The right-to-left mark before a range hyphen is added only if the localized text
            // does not already carry one, so it never appears twice.
            if (hasRange && !numText.contains("&#x200f;-")) {
                numText = numText.replace("-", "&#x200f;-");
            }
            cssClass = "v";
        }
        else
        {
            cssClass = "v";
        }
        // The link target uses the raw verse number, not the localized text shown.
        boolean hasLink = (format == 1);
        if (hasLink)
            androidx.concurrent.futures.a_2.v(html,"<a href=\"V-", verseNum, "\" class=\"verse-link\">");
        StringBuilder sb = clearScratch();
        sb.append("<span class=\"");
        sb.append(cssClass);
        sb.append("\"");
        if (format == 2)
            sb.append(" aria-hidden=\"true\"");
        sb.append(">");
        sb.append(numText);
        sb.append("</span>");
        html.append(sb.toString());
        if (hasLink)
            html.append("</a>");
        html.append(titleBlock("vsp", spaceEntity));
    }

    /** Scales the landscape text size by this book's text size relative to the first book's. */
    public final int computeScaledWidth(BookModel book, BookDocument document)
    {
        int landscapeSize = this.book.getFirstBook().defaultStyle.textSize;
        int portraitSize = book.defaultStyle.textSize;
        // The document's own text size replaces the book's only when its viewer settings are not
        // enabled.
        ViewerSettings style = (document != null && !document.flags.enabled)
            ? document.flags : null;
        if (style != null)
            portraitSize = style.textSize;
        // For example, a first book at 20, this book at 24 and a landscape size of 30 give 36.
        // When the first book's size is 0 the double division gives infinity, and the int cast
        // turns that into Integer.MAX_VALUE.
        double ratio = portraitSize / (double) landscapeSize;
        return (int) (settings.landscapeTextSize * ratio);
    }

    public final String renderFooter(BookModel book, BookDocument document)
    {
        if (book == null)
            return "";
        // The document's media map takes precedence over the book's. With no book or an empty map,
        // no footer is rendered.
        PageMap map = (document != null && document.mediaMap != null)
            ? document.mediaMap : book.mediaMap;
        if (map == null || map.isEmpty())
            return "";
        return renderBlock("footer", null, linkImages(this.book.expandPlaceholders(map.getFirstNonEmptyText())));
    }

    /** Render content with context-based link resolution. */
    public final String renderContent(BookModel book, ApiRequestBuilder context, String content, ViewState state)
    {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        // Glossary terms are linked before formatting, so the inserted links go through formatText
        // as well.
        content = linkGlossaryTerms(context, content, book);
        // renderCustomLink and findReferenceTarget read currentBook, so it is set before
        // formatting.
        currentBook = book;
        sb.append(formatText(content, context, state));
        return sb.toString();
    }

    /** Prefixes the file name with the document's path when that resource exists, then resolves it. */
    public final String resolveLink(String fileName, BookModel bookModel, BookDocument document)
    {
        if (bookModel != null && document != null && pendingItems != null)
        {
            String sectionPrefix = ReaderSession.buildChapterPrefix(bookModel, document);
            // The document-prefixed name is used only when pendingItems lists that exact string.
            // Otherwise the bare file name is resolved.
            if (pendingItems.contains(sectionPrefix + fileName))
                fileName = TextFormat.concat(sectionPrefix, fileName);
        }
        return imagePath(fileName);
    }

    public final String renderPage(BookDocument chapter, BookModel bookModel, Section fragment)
    {
        String cssClass;
        boolean hasValidSource;
        String result;
        currentBook = bookModel;
        currentVerse = chapter;
        cssClass = ReaderSession.getLanguage(bookModel, chapter);
        // The language falls back to "en" when the book names none.
        language = !StringUtils.isNotBlank(cssClass) ? "en" : cssClass;
        isPlaintextOutput = fragment != null && fragment.getFormat().isPlainText();
        hasValidSource = fragment != null && fragment.source != null && !fragment.source.isEmpty();
        if (!hasValidSource)
        {
            // A glossary chapter whose book has no content references is rendered before any
            // output begins.
            if (chapter.isGlossary() && bookModel.contentRefs.entries.isEmpty())
                renderChapter(bookModel, chapter);
            begin();
            if (fragment != null)
            {
                result = fragment.subtitle;
                // fragment.subtitle caches the rendered body. It is stored only in output mode 1,
                // but once set it is reused in every mode.
                if (result == null)
                {
                    result = renderBody(chapter, bookModel, fragment);
                    if (format == 1)
                        fragment.subtitle = result;
                }
                writeHead(chapter, bookModel, fragment);
                writeLine(result);
            }
            closeHtml();
            return output.toString();
        }
        String source = fragment.source;
        boolean usePrint = (format == 3);
        boolean semanticCss = (format == 2);
        StringBuffer sb = new StringBuffer(source.length());
        // Only png, jpg, jpeg and gif sources are rewritten, with the extension compared
        // case-insensitively. The folder part is dropped and the name is resolved against the
        // listed resources. Other sources stay unchanged.
        Matcher m = compilePattern("(?:src|SRC)=[\"'](.*?)[\"']").matcher(source);
        while (m.find())
        {
            String srcPath = m.group(1);
            String type = StringUtils.getExtension(srcPath);
            String replacement = type.equalsIgnoreCase("png") ||
                                   type.equalsIgnoreCase("jpg") ||
                                   type.equalsIgnoreCase("jpeg") ||
                                   type.equalsIgnoreCase("gif") ?
                androidx.concurrent.futures.a_2.k("src=\"",
                    resolveLink(StringUtils.getFileName(srcPath), bookModel, chapter),
                    "\"") : m.group(0);
            // quoteReplacement is needed because a path or inlined file containing "$" or "\"
            // would otherwise be read as a group reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        source = sb.toString();

        Matcher ammDie = compilePattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?").matcher(source);
        StringBuffer sb2 = new StringBuffer(source.length());
        while (ammDie.find())
        {
            String linkHref = ammDie.group(1);
            String type = StringUtils.getExtension(linkHref);
            String result2 = "";
            // A CSS link is replaced only when the document's cache has that file name. Non-CSS
            // links and uncached files keep their original tag.
            if (type.equalsIgnoreCase("css"))
            {
                String fileName = StringUtils.getFileName(linkHref);
                AccountRecord cached = chapter.getHintCache().findByKey(fileName);
                if (cached != null)
                {
                    StringBuilder sb3 = new StringBuilder();
                    if (inlineStyles)
                    {
                        sb3.append("<style>");
                        sb3.append(LINE_SEPARATOR);
                        // A blank cached entry still yields an empty style element, which replaces
                        // the link.
                        if (StringUtils.isNotBlank(cached.color))
                            sb3.append(cached.color);
                        sb3.append("</style>");
                        sb3.append(LINE_SEPARATOR);
                    }
                    else
                    {
                        androidx.concurrent.futures.a_2.v(sb3,"<link rel=\"stylesheet\" href=\"css/", fileName, "\" type=\"text/css\" />");
                    }
                    result2 = sb3.toString();
                }
                else {
                    result2 = ammDie.group(0);
                }
            }
            else
            {
                result2 = ammDie.group(0);
            }
            ammDie.appendReplacement(sb2, Matcher.quoteReplacement(result2));
        }
        ammDie.appendTail(sb2);
        source = sb2.toString();

        StringBuilder sb4 = new StringBuilder();
        if (inlineStyles)
        {
            sb4.append("<style>");
            sb4.append(LINE_SEPARATOR);
            appendStyles(sb4, bookModel, chapter);
            sb4.append("</style>");
            sb4.append(LINE_SEPARATOR);
        }
        else
        {
            androidx.concurrent.futures.a_2.w(sb4,"<link rel=\"stylesheet\" href=\"", stylesheetHref, "\" type=\"text/css\" />", LINE_SEPARATOR);
        }
        if (usePrint)
            appendScriptIncludes(sb4);
        writePage(sb4, bookModel, chapter, fragment);
        String styleHtml = sb4.append("</head>").toString();
        // replaceFirst reads "$" and "\" in the replacement specially, so it is quoted first.
        // Only the first "</head>" gets the styles, and a page without one gets none.
        source = source.replaceFirst("</head>", Matcher.quoteReplacement(styleHtml));

        // Inline local JavaScript files
        Matcher javaScrip = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(source);
        StringBuffer sb5 = new StringBuffer(source.length());
        while (javaScrip.find())
        {
            String scriptSrc = javaScrip.group(1);
            String scriptType = StringUtils.getExtension(scriptSrc);
            String result3 = "";
            // Only .js sources that are found in the cache get inlined. The pattern requires a src
            // attribute, so inline scripts are never touched.
            if (scriptType.equalsIgnoreCase("js"))
            {
                AccountRecord jsCached = chapter.getHintCache().findByKey(StringUtils.getFileName(scriptSrc));
                if (jsCached != null)
                {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("<script>");
                    sb6.append(LINE_SEPARATOR);
                    if (StringUtils.isNotBlank(jsCached.color))
                        sb6.append(jsCached.color);
                    result3 = TextFormat.appendAll(sb6, "</script>", LINE_SEPARATOR);
                }
                else
                {
                    result3 = javaScrip.group(0);
                }
            }
            else
            {
                result3 = javaScrip.group(0);
            }
            javaScrip.appendReplacement(sb5, Matcher.quoteReplacement(result3));
        }
        javaScrip.appendTail(sb5);
        source = sb5.toString();
        // Picture-story pages in print or semantic mode get the fragment's label image right after
        // every body tag found.
        if ((usePrint || semanticCss) && chapter.isPictureStoryType() &&
                StringUtils.isNotBlank(fragment.label))
        {
            String imgSrc = resolveLink(fragment.label, bookModel, chapter);
            String imgHtml = androidx.concurrent.futures.a_2.k("<div align=\"center\"><img src=\"", imgSrc, "\" /></div>");
            Matcher bodyMatcher = compilePattern("<body.*?>").matcher(source);
            StringBuffer sb7 = new StringBuffer(source.length());
            while (bodyMatcher.find())
            {
                String bodyTag = bodyMatcher.group(0);
                bodyMatcher.appendReplacement(sb7, Matcher.quoteReplacement(bodyTag + LINE_SEPARATOR +
                    imgHtml + LINE_SEPARATOR));
            }
            bodyMatcher.appendTail(sb7);
            source = sb7.toString();
        }
        // This pass runs after the picture-story image was placed after the body tag, so the
        // navigation and the opening content div land before that image. The result is a body tag,
        // then navigation, then the content div, then the image.
        if (usePrint)
        {
            Matcher bodyMatcher = compilePattern("<body.*?>").matcher(source);
            StringBuffer sb7 = new StringBuffer(source.length());
            while (bodyMatcher.find())
            {
                StringBuilder sb8 = new StringBuilder();
                sb8.append(bodyMatcher.group(0));
                sb8.append(LINE_SEPARATOR);
                writeNavigation(sb8, chapter, fragment);
                sb8.append("<div id=\"content\">");
                sb8.append(LINE_SEPARATOR);
                bodyMatcher.appendReplacement(sb7, Matcher.quoteReplacement(sb8.toString()));
            }
            bodyMatcher.appendTail(sb7);
            // Every literal "</body>" gets the matching closing div. This pairs with the content
            // div opened after each body tag.
            source = sb7.toString().replace("</body>", "</div>\n</body>");
        }
        return source;
    }

    public final String renderBodyWithClass(BookModel book, String content, String cssClass, ApiRequestBuilder context, ViewState state)
    {
        begin();
        writeHead(null, book, null);
        writeLine("<body class='" + cssClass + "'>");
        writeLine("<div>");
        writeLine(renderContent(book, context, content, state));
        writeLine("</div>");
        closeBody();
        closeHtml();
        String result = output.toString();
        return result;
    }

    public final String renderImage(ApiRequestBuilder context, String location, String url, String title, String router, ViewState state)
    {
        // A file not found among the listed resources renders as an empty string and is not
        // recorded.
        String url2 = findReferenceTarget(url);
        if (url2 == null)
            return "";
        // Every found image is recorded, even when it gets no zoom link, so entry positions stay
        // aligned with image order.
        if (context.entries == null)
            context.entries = new ArrayList();
        ((ArrayList) context.entries).add(url2);
        // The index is the position just added to context.entries. The "I-" link must use this
        // number, so the third listed image links as "I-2".
        int imgIndex = ((ArrayList) context.entries).size() - 1;

        // Build image tag
        String imgTag;
        if (com.bumptech.glide.EnumOrdinal.a(this.format) == 0)
        {
            // Images in an audio link never get a zoom link.
            if (location.contains("audio-link"))
            {
                imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
            }
            else
            {
                ArrayList<ReadingState> gallery = settings.assetNames.findTagByName("illustration");
                String target = StringUtils.getFileName(url2);
                ZoomMode imageMode = ZoomMode.DEFAULT;
                if (StringUtils.isNotBlank(target))
                {
                    int size = gallery.size();
                    for (int i = 0; i < size; i++)
                    {
                        ReadingState item = gallery.get(i);
                        // The first gallery entry whose path matches the file name
                        // case-insensitively decides the zoom mode. A DEFAULT mode falls back to
                        // allowImageZoom.
                        if (target.equalsIgnoreCase(item.path))
                        {
                            imageMode = item.mode;
                            break;
                        }
                    }
                }
                // Images get an 'I-' link only when their mode allows zooming.
                boolean canZoom = imageMode == ZoomMode.ALLOW_ZOOM ||
                                  (imageMode == ZoomMode.DEFAULT && allowImageZoom);
                if (canZoom)
                {
                    imgTag = androidx.concurrent.futures.a_2.h("<a href=\"I-", imgIndex, "\"><img src=\"", url2, "\" /></a>");
                }
                else
                {
                    imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
                }
            }
        }
        else
        {
            imgTag = androidx.concurrent.futures.a_2.k("<img src=\"", url2, "\" />");
        }

        // Build image+caption block
        String imgPartString = titleBlock("image", imgTag);
        // Without a title the image is returned as a bare span, except in plaintext output, where
        // it still gets the image block.
        if (!StringUtils.isNotBlank(title) && !isPlaintextOutput)
        {
            return androidx.concurrent.futures.a_2.j("", imgPartString);
        }

        // Close a block left open before the image
        String result = "";
        // An open block is closed first so the image block is not nested inside it.
        if (state.blockOpen)
        {
            state.blockOpen = false;
            result = "</div>";
        }
        result = TextFormat.concat(result, openBlockTag("image-block", null));
        result = TextFormat.concat(result, imgPartString);

        // Caption+credit text
        if (StringUtils.isNotBlank(title))
        {
            String captionText = title;
            if (StringUtils.isNotBlank(router))
            {
                // The credit follows in parentheses, for example "Map (Public domain)".
                captionText = captionText + " (" + router + ")";
            }
            String captionHtml = titleBlock("caption", captionText);
            result = TextFormat.concat(result, renderBlock("caption", null, captionHtml));
        }
        return TextFormat.concat(result, "</div>");
    }

    @Override
    public final String renderCustomLink(String children, String childProps)
    {
        // Targets starting with "r-" are used as the link as they stand.
        if (childProps.startsWith("r-"))
            return buildLink(childProps, children, null);
        ScriptureReference ref = new ScriptureReference(childProps);
        // Without a current book, references resolve against the first panel book.
        BookModel book = currentBook != null ? currentBook : this.book.getFirstPanelBook();
        if (isReferenceValid(book, ref))
        {
            String link = buildVerseLink(book, ref, context2);
            if (StringUtils.isNotBlank(link))
                return buildLink(link, children, null);
        }
        else if (!StringUtils.isNotBlank(ref.prefix))
        {
            // No prefix - search all books
            ArrayList books = this.book.books;
            int booksCount = books.size();
            for (int bIdx = 0; bIdx < booksCount; bIdx++)
            {
                BookModel b = (BookModel) books.get(bIdx);
                if (isReferenceValid(b, ref))
                {
                    String link = buildVerseLink(b, ref, context2);
                    if (StringUtils.isNotBlank(link))
                        return buildLink(link, children, null);
                    // The search stops at the first book where the reference is valid, even when
                    // that book yields a blank link. A later book is never tried.
                    break;
                }
            }
        }
        return null;
    }

    /** Renders a document's intro page as a full page. */
    public final String renderSection(BookModel book, BookDocument section)
    {
        currentBook = book;
        currentVerse = section;
        begin();
        writeHead(section, book, section.getIntroPage());
        writeLine(renderBody(section, book, section.getIntroPage()));
        closeHtml();
        return output.toString();
    }

    /** Finds the listed resource matching the file name, with or without the current document's path. */
    public final String findReferenceTarget(String fileName)
    {
        BookModel bookModel = currentBook;
        BookDocument document = currentVerse;
        // The lookup depends on currentBook and currentVerse set by an earlier render call. The
        // first listed item matching either the prefixed or the bare normalized name, ignoring
        // case, wins.
        if (pendingItems != null && StringUtils.isNotBlank(fileName))
        {
            String normalized = StringUtils.normalizePathSeparators(fileName);
            String prefixed = TextFormat.concat(ReaderSession.buildChapterPrefix(bookModel, document), normalized);
            for (String item : (List<String>) pendingItems)
            {
                String itemName = StringUtils.normalizePathSeparators(item);
                if (!itemName.equalsIgnoreCase(prefixed) && !itemName.equalsIgnoreCase(normalized))
                    continue;
                return imagePath(item);
            }
        }
        return null;
    }

    public final MarkupStyleMap getTextStyleCatalog()
    {
        return book.readerSettings.tagRules;
    }

    public final String renderPlainText(BookModel book, ScriptureReference ref)
    {
        FontFaceList fragments = new FontFaceList();
        MarkupStyleMap styleMap = this.book.readerSettings.tagRules;
        String bookName = ref.book;
        BookDocument document = book.sections.findNamed(bookName);
        // Only the reference's start chapter is read. Verses are limited to the start to end verse
        // range.
        Section chapter = document == null ? null : document.findPage(ref.startChapter);
        if (chapter == null)
            return "";
        chapter.collectSection(fragments, styleMap, ref.startVerse(), ref.endVerse());
        StringBuilder sb = new StringBuilder();
        ContentEntry frag;
        int size = fragments.size();
        for (int i = 0; i < size; i++)
        {
            frag = (ContentEntry) fragments.get(i);
            if (sb.length() > 0)
                sb.append(" ");
            AbstractCollection<MarkerType> types = MarkupEntry.elementsOf(styleMap.findEntry(frag.type));
            // Reference, section heading, illustration and video fragments contribute no text.
            if (!types.contains(MarkerType.REFERENCE) && !types.contains(MarkerType.SECTION_HEADING) &&
                    !types.contains(MarkerType.ILLUSTRATION) && !types.contains(MarkerType.VIDEO))
                sb.append(toPlainText(frag.content));
        }
        return balanceQuotes(sb.toString(), book, document);
    }

    public final String buildVerseLink(BookModel book, ScriptureReference ref, ApiRequestBuilder context)
    {
        int mode = com.bumptech.glide.EnumOrdinal.a(this.format);
        if (mode == 0)
        {
            if (context == null) return "";
            AbstractCollection songs = context.ensureSongs();
            songs.add(ref);
            // The reference is appended to the context's list. The link carries its 0-based
            // position after the "R-" prefix.
            return TextFormat.format(songs.size() - 1, "R-");
        }
        if (mode == 2)
        {
            if (book == null) book = this.book.getFirstBook();
            String bookRef = "";
            String code = book.imageMap.getFirstNonEmptyText();
            if (StringUtils.isNotBlank(code)) bookRef = TextFormat.concat(code, "-");
            String bookId = ref.book;
            ContentRenderer order = book.pageLayout;
            int bookIndex;
            if (order != null)
            {
                int index = ((ArrayList) order.cache).indexOf(bookId);
                // A book id in pageLayout is numbered from 1. An id missing from the order becomes
                // 0.
                bookIndex = index < 0 ? 0 : index + 1;
            }
            else
            {
                ResourceList documents = book.sections;
                BookDocument document = documents.findNamed(bookId);
                int index = -1;
                if (document != null)
                {
                    if (!document.hiddenFlag)
                    {
                        index = documents.indexOf(document);
                    }
                    else
                    {
                        BookDocument parent = book.getGroupSection(document);
                        if (parent != null) index = documents.indexOf(parent);
                    }
                }
                // A nested document is numbered by its parent's position. A document that is not
                // found gives index -1, which becomes book number 0.
                bookIndex = index + 1;
            }
            String bookNum = StringUtils.zeroPad(bookIndex, 2);
            String chapter = StringUtils.zeroPad(ref.startChapter, 3);
            // With code "en", book number 3, book "MAT" and chapter 5, this builds
            // "en-03-MAT-005.html". Without a start verse the bare file name is returned.
            String fileName = TextFormat.appendAll(new StringBuilder().append(bookRef).append(bookNum).append("-")
                    .append(ref.book).append("-"), chapter, ".html");
            return ref.hasStartVerse() ? androidx.concurrent.futures.a_2.f(ref.startVerse(), fileName, "#v") : fileName;
        }
        // Output modes other than the two handled above get no verse link.
        return "";
    }

    /** Build a hyperlink with optional base alias. */
    public final String buildLink(String link, String display, String baseAlias)
    {
        // A non-blank alias replaces the display text. With a blank link, that text is returned
        // without an anchor.
        if (StringUtils.isNotBlank(baseAlias))
            display = baseAlias;
        if (StringUtils.isNotBlank(link))
        {
            return titleBlock("reflink",
                    androidx.concurrent.futures.a_2.l("<a href=\"", link, "\">", display, "</a>"));
        }
        return display;
    }

    /** Cache word pattern per book -- only rebuild when the book changes. */
    public final Pattern buildWordPattern(BookModel book)
    {
        // The cache is keyed by the identity of the book object. Passing a different book rebuilds
        // it, even one with equal content.
        if (cachedWordPattern != null && cachedWordPatternChapter == book)
            return cachedWordPattern;
        Pattern symbolPattern = ReaderSession.LETTER_PATTERN;
        HashSet symbolSet = new HashSet();
        ArrayList sections = book.sections;
        for (int x = 0, sSize = sections.size(); x < sSize; x++)
        {
            BookDocument section = (BookDocument) sections.get(x);
            ReaderSession.addCharacters(symbolPattern.matcher(section.displayTitle).replaceAll(""), symbolSet);
            ReaderSession.addCharacters(symbolPattern.matcher(section.separator).replaceAll(""), symbolSet);
            ArrayList titles = (ArrayList) section.getSections();
            for (int t = 0, tSize = titles.size(); t < tSize; t++)
            {
                String title = (String) titles.get(t);
                ReaderSession.addCharacters(symbolPattern.matcher(title).replaceAll(""), symbolSet);
            }
        }
        StringBuilder symbols = new StringBuilder();
        java.util.Iterator ssi = symbolSet.iterator();
        while (ssi.hasNext())
        {
            String sym = (String) ssi.next();
            symbols.append(sym);
        }
        // The optional "1 ", "2 " or "3 " allows numbered book names. The extra characters are
        // those left in section names, separators and titles once LETTER_PATTERN matches are
        // removed.
        String pattern = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" +
            symbols.toString().replace("-", "\\-") + "]*";
        cachedWordPattern = buildVerseNumberPattern(pattern);
        cachedWordPatternChapter = book;
        return cachedWordPattern;
    }
}
