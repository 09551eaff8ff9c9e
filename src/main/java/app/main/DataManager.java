/*
 * Loads the reader app's configuration and content from assets into the shared ReaderSession, then
 * applies saved preferences and layouts to it. loadLibrary drives startup in a fixed order:
 * config, document list, optional user-added collections, font sizes, preferences, layouts and
 * history, then the start book, the glossary section, an optional splash render and feed
 * scheduling. Books load through loadBookAndSiblings, loadBookFromAssets and loadChapter, which
 * also load the same book or chapter in grouped books and in other panels. loadChapter attaches
 * resource rows from the bundled SQLite database. Several helpers are created lazily and cached in
 * public fields, and loadLibrary is synchronized so concurrent callers wait on this object.
 */
package app.main;

import app.reader.ChapterRequestCallback;
import app.reader.MediaQuizManager;

import app.captions.AccountRecord;
import app.captions.DownloadPolicy;
import app.captions.ElementStyle;
import app.captions.IndexedList;
import app.captions.LanguageList;
import app.captions.PreferenceStore;
import app.captions.SettingEntry;
import app.captions.SettingsList;
import app.captions.UserPageStyles;
import app.captions.ValueMode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.manager.s;
import com.bririvan.zh.tov.bible.AppApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.feed.FeedRefreshWorker;
import org.xml.sax.helpers.AttributesImpl;

import app.assistant.ChatPageBuilder;
import app.assistant.ContentsRegistry;
import app.config.ReaderConfigProvider;
import app.css.Declarations;
import app.css.StyleType;
import app.feed.ChapterShareManager;
import app.feed.FeedManager;
import app.feed.TextFormat;
import app.feed.CallbackAdapter;
import app.feed2.ParserFactory;
import app.fonts.FeatureFlags;
import app.fonts.FontFaceList;
import app.html.HtmlRenderer;
import app.html.ItemComparator;
import app.html.PaneMode;
import app.io.BaseHtmlWriter;
import app.markup.MarkerType;
import app.markup.MarkupEntry;
import app.markup.MarkupStyleMap;
import app.markup.PageParser;
import app.media.PlaybackHolder;
import app.media2.AudioDownloadManager;
import app.media2.PlayerPool;
import app.media3.MediaComposer;
import app.network.AppStorage;
import app.network.AppUtils;
import app.network.InternetChecker;
import app.network.ResultCallback;
import app.network2.ResponseCallback;
import app.notes.EntryList;
import app.notes.FeedRenderer;
import app.notes.NamedToggle;
import app.notes.Note;
import app.notes.ResourceGroup;
import app.notes.SectionList;
import app.plan.ItemType;
import app.plan.PlanItem;
import app.plan.PlanSetup;
import app.plan.Schedule;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.BookType;
import app.reader2.ContentEntry;
import app.reader2.PassageLabel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.render.ContentRenderer;
import app.selection.CurrentSelection;
import app.settings2.MenuEntry;
import app.settings2.Pane;
import app.settings2.ReaderSettings;
import app.ui4.AssetDatabaseHelper;
import app.ui4.FileManager;
import app.util3.CalendarDate;
import app.util3.StringUtils;
import app.util3.Translator;
import app.history.HistoryList;
import page.html.PageHtmlBuilder;
import fields.FormField;

/** Loads and keeps the app's library, settings, books, chapters and databases, and schedules feed refresh. */
public final class DataManager {

	/**
	 * The constructor sets both application and appContext to the same object; appContext is used
	 * for Android context calls and application for the holders it exposes.
	 */
	public final AppApplication     application;
    public final AppApplication     appContext;
	/**
	 * Session cache, filled from the application's shared state on the first getLibrary call; most
	 * methods go through getLibrary rather than this field so that lazy lookup runs.
	 */
	public ReaderSession    library;
	public FileManager      fileManager;
    public MediaQuizManager linkManager;
	public AudioDownloadManager     contentManager;
	public ContentRenderer resourceHelper;
	public ChapterShareManager   resourceLoader;
	/**
	 * Message from the last failed step of the config, XML or library loaders, for callers to read
	 * after a false return; loadConfig clears it when the contents file is blank.
	 */
	public String       lastError = null;
	/**
	 * Set true once the glossary section has been rendered by openBook or by the splash step of
	 * loadLibrary; loadLibrary clears it before loading the glossary section.
	 */
	public boolean splashShown;

	/**
	 * Cached database handles; each stays null until its open method succeeds, so a failed open is
	 * tried again on the next call.
	 */
	public SQLiteDatabase readableDb, writableDb;

	public HashMap pendingMap = null;
	/**
	 * Lazy cache of the "illustrations" asset folder listing, handed to each reader view built by
	 * createReaderView.
	 */
	public ArrayList           illustrationNames = null;
	/**
	 * Guards scheduleFeedRefresh so work is enqueued at most once per manager instance.
	 */
	public boolean             feedScheduled = false;

	/** Create data manager for the application. */
	public DataManager(AppApplication application) {
		this.appContext = application;
		this.splashShown = false;
		this.application = application;
	}
	/**
	 * Both times are wall-clock milliseconds from Calendar, so start must come from the same
	 * clock; e.g. a start of 1000 read at 1250 logs "(250ms)".
	 */
	public static void logTiming(String what, long start) {
		long end = Calendar.getInstance().getTimeInMillis();
		long elapsed = end - start;
		Log.i("AB-DataManager",what+" ("+elapsed+"ms)");
	}
	/**
	 * Builds a label "collectionId|pageLabel", with "|label" added for hidden books; e.g. id C01
	 * and page label GEN give "C01|GEN". It appears in log lines and in error descriptions.
	 */
	public static String describeBook(BookModel library, BookDocument book) {
		String desc = library.getBookId()+"|"+book.pageLabel;
		if (book.hiddenFlag) {
			desc += "|" + book.label;
		}
		return desc;
	}
	/**
	 * Only the month and day of the date are read here; the method returns the reference column of
	 * the first matching row, or null when no row matches.
	 */
	public static String getVerseReference(SQLiteDatabase db, CalendarDate date, int entryIndex) {
		int month = date.month;
		int day = date.day;

		// The query's opening comes from TextFormat.verseQuery with entryIndex and the two
		// fragments; month and day are appended as plain integers, so they need no parameter
		// binding.
		String source = TextFormat.verseQuery(entryIndex, "SELECT year, month, day, reference FROM verses WHERE year = ", " AND month = ")
				.append(month)
				.append(" AND day = ")
				.append(day)
				.toString();
		
		Cursor verse = db.rawQuery(source, null);
		String reference = null;
		if (verse.moveToFirst()) {
			int index = verse.getColumnIndex("reference");
			reference = verse.getString(index);
		}
		// The cursor is closed on both paths, whether or not a row was found.
		verse.close();

		return reference;
	}
	/** Set user default font sizes from CSS values. */
	public static void applyFontSizes(ReaderSession library, ReaderSettings preferences) {
        // A zero from getStyleInt counts as unset and becomes 20, except for the feed size, which
        // falls back to whatever landscapeTextSize holds after the first setter. The plain body
        // rule goes to setLandscapeTextSize and the body.contents rule to setPortraitTextSize.
        if (preferences == null) return;

		int portraitSize = preferences.getStyleInt("body", "font-size");
		if (portraitSize == 0) portraitSize = 20;
		preferences.setLandscapeTextSize(portraitSize);
		
		int chapterSize = preferences.getStyleInt("body.contents", "font-size");
		if (chapterSize == 0) chapterSize = 20;
		preferences.setPortraitTextSize(chapterSize);
		
		int feedSize = preferences.getStyleInt("body.feed", "font-size");
		if (feedSize == 0) feedSize = preferences.landscapeTextSize;
		preferences.setFontSize(feedSize);
		
		int layoutSize = preferences.getStyleInt("body.layout", "font-size");
		if (layoutSize == 0) layoutSize = 20;
		// The body.layout size becomes spacing and is clamped to the text-size range; e.g. 40 with
		// a maximum of 32 gives 32, and 8 with a minimum of 12 gives 12.
		preferences.spacing = layoutSize;

		if (preferences.spacing > preferences.getMaxTextSize()) {
            preferences.spacing = preferences.getMaxTextSize();
		}
		if (preferences.spacing < preferences.getMinTextSize()) {
            preferences.spacing = preferences.getMinTextSize();
		}
		
		// A positive text size in the first collection's default style replaces the landscape
		// size; this runs after the feed size was taken, so the feed keeps its CSS-based value.
		if (!library.books.isEmpty()) {
			BookModel firstBook  = library.getFirstBook();
			int fontSize = firstBook.defaultStyle.textSize;
			if (fontSize > 0) {
                preferences.setLandscapeTextSize(fontSize);
			}
		}
	}
	
	/** Check internet connection. */
	public static void checkInternetConnection(
			FragmentActivity activity,
			ResultCallback callback) {
		Log.i("DataManager","Checking internet connection...");
		
		// The callback gets false at once when no activity is given, the network-state permission
		// is not granted, or FileManager reports no network; only when all three pass is an
		// InternetChecker built with the callback.
		boolean permissionGranted = false;
		if (activity != null) {
			int perm = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_NETWORK_STATE");
			permissionGranted = perm == PackageManager.PERMISSION_GRANTED;
			
			Log.d("AB-FileManager", "android.permission.ACCESS_NETWORK_STATE = " + StringUtils.booleanToString(permissionGranted));
		}
		else {
			Log.d("AB-FileManager","android.permission.ACCESS_NETWORK_STATE = Context not available");
		}
		if (permissionGranted && activity != null && FileManager.isNetworkAvailable(activity)) {
			new InternetChecker(callback);
		}
		else {
			callback.onResult(false);
		}
	}

	/** Load book & siblings.
	  * @return true if successful */
	public final boolean loadBookAndSiblings(BookModel library, BookDocument book) {
		// plain serves as a re-entry guard: it stays set for the whole load, so a nested call for
		// the same book, such as loadChapter reaching loadBookIfNeeded while the book still has no
		// content, returns false instead of looping.
		if (book == null)     return false;
		if (book.plain) return false;
		
		book.plain = true;
        // Details are parsed first, so the kind checks below see whatever the details XML sets on
        // the book.
        loadBookDetails(library, book);
		
		boolean loaded = false;
		// Audio books rebuild pages in place, and kind-nine books only parse their page spec when
		// they have no pages yet; neither reads asset text, while any other kind falls through to
		// loadBookFromAssets.
		if (book.isAudio()) {
            book.rebuildPages();

			loaded = true;
		}
		else
		if (book.isKindNine()) {
			List pages = book.getPages();
			if (pages.isEmpty()) {
				book.parsePageSpec();
			}
			loaded = true;
		}
		if (!loaded) {
			loaded = loadBookFromAssets(library, book);
		}

		// Books grouped with this one are loaded from assets too; their results do not change the
		// returned flag.
		if (loaded) {
			ArrayList books = library.groupOf(book);
			if (books != null) {
				for (Object object : books) {
					BookDocument nextBook = (BookDocument) object;
					loadBookFromAssets(library, nextBook);
				}
			}
		}
		
		// One LocalDataStore serves both the main book's pages and the panel books below, loading
		// stored annotations page by page.
		LocalDataStore repository = new LocalDataStore(appContext,getLibrary());
		
		if (loaded) {
			for (Object object : book.getPages()) {
				Section nextPage = (Section) object;
                repository.loadPageAnnotations(book, library, nextPage);
			}
		}
		// In multi-pane mode, the book with the same pageLabel in each other panel collection is
		// loaded as well; a panel book whose title equals this book's title gets only its details
		// loaded.
		if (loaded && getSettings().paneMode != PaneMode.SINGLE_PANE) {
			String bookName = book.pageLabel;
			
			List group = getLibrary().getPanels();
			for (Object object : group) {
				BookModel nextLibrary = (BookModel) object;
				if (nextLibrary != library) {
					BookDocument nextBook;
					nextBook = nextLibrary.sections.findNamed(bookName);
					
					if (nextBook == null) continue;
					if (nextBook == book) continue;
					
					loadBookDetails(nextLibrary, nextBook);
					
					// loaded is reassigned in this branch, so after the loop the returned flag
					// reflects the last panel book handled here rather than only the main book.
					if (!nextBook.title.equals(book.title)) {
						if (nextBook.isAudio()) {
							nextBook.rebuildPages();
						}
						else
						if (nextBook.isKindNine()) {
							loaded = true;
						}
						else {
							loaded = loadBookFromAssets(nextLibrary,nextBook);
							if (loaded) {
								for (Object object1 : nextBook.getPages()) {
									Section nextPage = (Section) object1;
									repository.loadPageAnnotations(nextBook, nextLibrary, nextPage);
								}
							}
						}
					}
				}
			}
		}
		// Clearing the guard lets later calls load the book again.
		book.plain = false;
		return loaded;
	}
	
	/** Load book details. */
	public final void loadBookDetails(BookModel library, BookDocument book) {
		// pageId names the details XML to parse; it is nulled after a successful parse, so details
		// are read at most once per book, and a failed parse leaves it set for another try.
		if (StringUtils.isNotBlank(book.pageId)) {
			ReaderConfigProvider bookParser = new ReaderConfigProvider();
			bookParser.dataSource = library;
            bookParser.loader = book;
			
			String description = "Book details for "+
                    describeBook(library, book);
			
			boolean loaded = loadXmlFromString(bookParser, book.pageId,description);
			if (loaded) {
				book.pageId = null;
			}
		}
	}

	/** Load book from assets.
	 * @return true if successful */
	public final boolean loadBookFromAssets(BookModel library, BookDocument book) {
		// The switch value picks the load path: 0 parses one asset of lines with PageParser, 1
		// builds pages from the book's hint-cache chapter records, and any other value loads
		// nothing here. The song-book files and first chapter below run in every case.
		long start = Calendar.getInstance().getTimeInMillis();
		String what = describeBook(library,book);
		Log.i("AB-DataManager","Loading book from assets: "+what);
		
		boolean loaded = false;
		switch (com.bumptech.glide.EnumOrdinal.a(book.speed)) {
			case 0:
			{
				// decodeTitle(0) gives the whole-book asset name, resolved under the "books" asset
				// folder; loadChapterFromAssets makes the same call with a chapter level.
				String assetName = book.decodeTitle(0);
				
				String pathSegment = "books";
				String assetPath = AppUtils.resolveAssetPath(appContext,assetName,pathSegment);
				List words = getFileManager().readAssetList(assetPath);
				
				if (words != null) {
					PageParser scriptureParser = new PageParser(getLibrary());
					// The book is cleared before parsing so pages from an earlier load do not mix
					// with the new ones; a parse that yields no pages falls back to the page spec.
					book.clear();
					scriptureParser.parse(words,book,null);
					
					if (!book.hasPages()) {
						book.parsePageSpec();
					}
					loaded = true;
				}
				break;
			}
			case 1:
			{
				// Player and module books skip chapter reading and get a single page 1 instead.
				if (!book.isBloomPlayer() && !book.isHtml5Module()) {
					// First pass: each chapter record's color field receives its file text, read
					// from the hint or, when the hint is blank, from the label. Only labels whose
					// file type maps to 1, 2 or 3 are read; other records keep their old text.
					if (book.hintCache != null && !book.hintCache.isEmpty()) {
						ArrayList chapters = book.getHintCache();
						for (Object object : chapters) {
							AccountRecord chapter = (AccountRecord) object;
                            String filename;
							if (StringUtils.isNotBlank(chapter.hint)) {
								filename = chapter.hint;
							}
							else {
								filename = chapter.label;
							}
							int chapterFormat = com.bumptech.glide.EnumOrdinal.a(TextFormat.getFileType(chapter.label));
							if (chapterFormat != 1 && chapterFormat != 2 && chapterFormat != 3) {
								continue;
							}
							FileManager fileManager = getFileManager();
							String text;
							// Compressed assets are read whole with readAsset; otherwise
							// readAssetText is asked to reformat when the file name has no
							// extension.
							if (getLibrary().compressedAssets) {
								text = fileManager.readAsset(filename);
							}
							else {
								boolean reformat = FileManager.hasNoExtension(filename);
								text = fileManager.readAssetText(filename,reformat).toString();
							}
							chapter.color = text;
						}
					}

					// Second pass: each record with a non-blank icon becomes pages, either split
					// into many pages (text carrying the format marker in a book whose speed is 2)
					// or stored whole as one page named by the icon. Records with no text are
					// skipped.
					ArrayList chapters = book.getHintCache();
					for (Object object : chapters) {
						AccountRecord chapter = (AccountRecord) object;
						if (StringUtils.isNotBlank(chapter.icon)) {
							String text = chapter.color;
							if (text == null) {
								continue;
							}

							if (book.speed == 2 && text.contains("BloomFormatVersion")) {
								// Split the Bloom HTML into pages at each bloom-page div
								PageHtmlBuilder textProcessor = new PageHtmlBuilder();
								textProcessor.book = book;
								
								// The document head is captured once, with DOTALL letting the lazy
								// match span lines, and passed to every page built, so each page
								// is created with the same head.
								String head = "";
								String headRegex = "<head>.*?</head>";
								int regexFlags = Pattern.DOTALL;
								Pattern pattern = Pattern.compile(headRegex, regexFlags);
								Matcher matcher = pattern.matcher(text);
								if (matcher.find()) {
									head = matcher.group(0);
								}
								ArrayList<String> verseIds = new ArrayList<>();
								
								String content;
								// The scan visits every opening and closing div, span and img tag
								// in order: group 1 holds the slash, group 2 the tag name and
								// group 3 the raw attribute text.
								String tagRegex = "<(/?)(div|span|img)(.*?)>";
								int flags = 0;
								pattern = Pattern.compile(tagRegex,flags);
								matcher = pattern.matcher(text);
								
								// cIndex is where the current page div starts, or -1 before the
								// first; a page is emitted only when the next page div or the end
								// of text arrives, using the image, styles, audio and sentence ids
								// gathered since cIndex.
								int cIndex = -1;
								boolean create = true;
								int pageNum = 1;
                                Section page;
								ElementStyle pageStyles = null;

								String imgSrc = null;
								String bgAudio = null;
								String bgVolume = null;
								String bgDuration = null;

								while (matcher.find()) {
									String name = matcher.group(2);
									boolean divTag = name.equalsIgnoreCase("div");
									boolean spanTag = name.equalsIgnoreCase("span");
									boolean imgTag = name.equalsIgnoreCase("img");
									
                                    String details = matcher.group(3);
                                    AttributesImpl attrs = MediaComposer.parseXmlAttributes(details);
									
									String classes = attrs.getValue("class");
									if (classes == null) classes = "";
									
									if (divTag && classes.contains("bloom-page")) {
										int eIndex = matcher.start();
										
										// The previous page is flushed before the state below is
										// reset; its text runs from its div start to one character
										// before the next page div. Because cIndex starts at -1,
										// nothing is emitted when the first page div is met.
										if (create && cIndex > 0) {
											content = text.substring(cIndex, eIndex-1);
                                            page = textProcessor.createPage(pageNum,head,content);
											
											// A page without a label of its own takes the image
											// source as its label and is marked unnumbered.
											if (!StringUtils.isNotBlank(page.label)) {
												if (StringUtils.isNotBlank(imgSrc)) {
													page.label = imgSrc;
													
													if (StringUtils.isNotBlank(imgSrc)) {
														page.numbered = false;
													}
												}
											}
											// The background rect styles are used only when
											// createPage produced no layout of its own.
											if (!page.hasLayout()) {
												page.styleSheet = pageStyles;
											}
											textProcessor.addAudio(
													page,bgAudio,bgVolume,bgDuration,verseIds);
											pageNum++;
										}
										
										// Cover, title, front-matter and back-matter pages still
										// reset the state but set create false, so their content
										// is dropped when the next page div arrives; pageNum
										// counts only pages that are created.
										boolean cover = classes.contains("cover");
										boolean titleChapter = classes.contains("titlePage");
										boolean intro = classes.contains("bloom-frontMatter");
										boolean credits = classes.contains("bloom-backMatter");
										
										create = !cover && !titleChapter && !intro && !credits;
										
										verseIds.clear();
										// Background audio and volume come from the page div
										// itself; the audio path is URL-decoded, e.g. "a%20b.mp3"
										// becomes "a b.mp3", and stays encoded if decoding fails.
										bgAudio = attrs.getValue("data-backgroundaudio");
										if (bgAudio != null) {
											try {
												bgAudio = URLDecoder.decode(bgAudio, "utf-8");
											}
											catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
										bgVolume = attrs.getValue("data-backgroundaudiovolume");
										
										// From here on the new page collects its own state, with
										// image, styles and duration starting empty.
										cIndex = eIndex;
										imgSrc = null;
										pageStyles = null;
										bgDuration = null;
									}
									else
									if (divTag && classes.contains("bloom-backgroundImage")) {
										// The background-image div gives the page image from its
										// inline style: quote entities become single quotes so
										// url('...') can be matched, and the URL is then decoded.
										// E.g. background-image:url('p1.jpg') sets imgSrc to
										// "p1.jpg".
										String css = attrs.getValue("style");
										css = css.replaceAll("&quot;","'");

										Declarations cssDoc = new Declarations();
										cssDoc.index = new HashMap<>();
                                        cssDoc.parse(css, Pattern.compile("((?:[a-zA-Z]|-)+):(.*?)(?:;|$)"), Pattern.compile("content\\s*:\\s*'(\\\\'|[^'])*?'"));

										String backgroundImage = cssDoc.getValue("background-image");
										if (StringUtils.isNotBlank(backgroundImage)) {
											Matcher urlMatcher = Pattern.compile("url\\('(.*?)'\\)").matcher(backgroundImage);
											if (urlMatcher.find()) {
												imgSrc = urlMatcher.group(1);

												if (imgSrc != null) {
													try {
														imgSrc = URLDecoder.decode(imgSrc,"utf-8");
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													}
												}
											}
										}
										
										// data-initialrect sets the margin, and data-finalrect
										// sets the padding only when an initial rect already
										// created the style; any background-image div marks the
										// whole book as a picture story.
										String rectStr = attrs.getValue("data-initialrect");
										if (StringUtils.isNotBlank(rectStr)) {
											pageStyles = new ElementStyle();
											pageStyles.margin = ElementStyle.parseRect(rectStr);
											pageStyles.mode = ValueMode.CUSTOM;
										}
										rectStr = attrs.getValue("data-finalrect");
										if (StringUtils.isNotBlank(rectStr) && pageStyles != null) {
											pageStyles.padding = ElementStyle.parseRect(rectStr);
											pageStyles.mode = ValueMode.CUSTOM;
										}
										bgDuration = attrs.getValue("data-duration");
										textProcessor.book.type = BookType.PICTURE_STORY;
									}
									else
									if (imgTag) {
										// A plain img supplies the image only when no background
										// image has been found yet for this page.
										String source = attrs.getValue("src");
										if (StringUtils.isNotBlank(source)) {
											if (imgSrc == null) {
												if (source != null) {
												    try {
												        source = URLDecoder.decode(source,"utf-8");
                                                    } catch (UnsupportedEncodingException e) {
												        e.printStackTrace();
                                                    }
                                                }
												imgSrc = source;
											}
										}
									}
									else
									if (spanTag) {
										// Sentence span ids gathered here go to addAudio together
										// with the page they belong to.
										if (classes.contains("audio-sentence")) {
                                            String id = attrs.getValue("id");
                                            verseIds.add(id);
										}
									}
								}
								// The last page has no page div after it, so it runs to the end of
								// the text with the closing body and html tags removed.
								if (create && cIndex > 0) {
									content = text.substring(cIndex).replace("</html>","").replace("</body>","");
                                    page = textProcessor.createPage(pageNum,head,content);
									
									if (!StringUtils.isNotBlank(page.label)) {
										if (StringUtils.isNotBlank(imgSrc)) {
											page.label = imgSrc;
											
											if (StringUtils.isNotBlank(imgSrc)) {
												page.numbered = false;
											}
										}
									}
									if (!page.hasLayout()) {
										page.styleSheet = pageStyles;
									}
									textProcessor.addAudio(page,bgAudio,bgVolume,bgDuration,verseIds);
								}
								book.bloomParsed = true;
							}
							else
							{
                                // Other text becomes the whole page named by the icon; blank text
                                // leaves the page numbered and unmodified, while non-blank text
                                // sets modified, which makes loadChapter skip the asset load for
                                // that page.
                                Section page = book.getOrCreatePageByName(chapter.icon);
								page.source = text;
								page.numbered = StringUtils.isBlank(text);
								if (!page.numbered) {
									page.modified = true;
								}
							}
						}
					}
					
					// Each styleIndex entry gets a page at its order number even when no chapter
					// file produced one, and the pages are then sorted with ItemComparator(3).
					for (Object object : book.styleIndex.values()) {
						MenuEntry notice = (MenuEntry) object;
						book.getOrCreatePage(notice.order);
					}
					
					ArrayList notices = book.pages;
					if (notices  != null) {
						ItemComparator comparator;
						comparator = new ItemComparator(3);
						Collections.sort(notices,comparator);
					}
				}
				else {
					book.getOrCreatePage(1);
				}
				// Case 1 reports success even when no chapter file could be read.
				loaded = true;
				break;
			}
			default:
				break;
		}

		BookType textFormat = book.type;
		// Song books read two line files, named by pageTag and pageName, into separate
		// ContentsRegistry stores kept on the book.
		if (textFormat == BookType.SONG_BOOK) {
            String filename = book.pageTag;
			boolean reformat = FileManager.hasNoExtension(filename);
            List wordLines = getFileManager().readAssetLines(filename, reformat);
            ContentsRegistry textStore = new ContentsRegistry(9);
			textStore.register(wordLines);
			book.textSegments = textStore;
			
			filename = book.pageName;
			reformat = FileManager.hasNoExtension(filename);
            List hintLines = getFileManager().readAssetLines(filename, reformat);
            ContentsRegistry hintStore = new ContentsRegistry(9);
			hintStore.register(hintLines);
			book.segmentCache = hintStore;

		}

		// The first page is loaded at once, with its counterparts in other panels; this runs
		// whenever a first page exists, even after a failed load.
		Section chapter = book.firstPage();
		if (chapter != null) {
			loadChapter(library,book,chapter,true);
		}
		if (loaded) {
			logTiming("Book " + describeBook(library, book) + " loaded", start);
		}
		return loaded;
	}

	/** Load book, if not loaded already. */
	public final void loadBookIfNeeded(BookModel library, BookDocument book) {
		// Only books with no content at all are loaded; a partly loaded book is left as it is.
		if (book != null && !book.hasAnyContent()) {
			loadBookAndSiblings(library,book);
		}
	}
	/** Load chapter from assets. */
	public final void loadChapterFromAssets(
			BookDocument book, BookModel  library, Section chapter) {
		// chapter.level serves as the chapter number for both the asset name and the log label.
		long start = Calendar.getInstance().getTimeInMillis();
		String chapterName = describeBook(library,book)+
				" "+Integer.toString(chapter.level);
		Log.i("AB-DataManager","Loading chapter from assets: "+chapterName);
		
		String assetName = book.decodeTitle(chapter.level);
		String assetPath = AppUtils.resolveAssetPath(appContext,assetName,"books");
		List lines = getFileManager().readAssetList(assetPath);
		if (lines != null) {
			PageParser parser = new PageParser(getLibrary());
			
			// The chapter is reset before parsing so old content does not survive; when the asset
			// list cannot be read the chapter is left untouched and no load is logged.
			chapter.reset();
			parser.parse(lines,book,chapter);

			logTiming("Chapter loaded: "+chapterName,start);
		}
	}

	/** Load chapter and its resources. */
    public final void loadChapter(
			BookModel  library, BookDocument book, Section chapter,
			boolean loadPanels) {
		// The book is loaded first if it is empty, so its pages exist; the chapter is then skipped
		// when it is locked or when the book is a player book.
		if (book == null)     return;
        loadBookIfNeeded(library,book);
		if (chapter == null)  return;

		int chapterNumber = chapter.level;
		if (chapter.locked)              return;
		if (book.isBloomPlayer())  return;
		// An unmodified chapter has no text of its own yet and is parsed from assets; modified
		// chapters already carry text from the hint cache.
		if (!chapter.modified) {
			if (book.isKindNine()) {
				Log.i("AB-DataManager", "Skipping asset chapter load for user-added YouVersion book: " +
						describeBook(library, book) + " " + chapterNumber);
			} else {
				Log.i("AB-DataManager", "Loading chapter from assets path: " +
						describeBook(library, book) + " " + chapterNumber);
				loadChapterFromAssets(book, library, chapter);
			}
		}

		// The same chapter number is loaded in each grouped book, skipping chapters that are
		// missing, modified or in kind-nine books.
		ArrayList books = library.groupOf(book);
		if (books != null) {
			for (Object object : books) {
				BookDocument nextBook = (BookDocument) object;
				Section nextChapter = nextBook.findPage(chapterNumber);
				if (nextChapter == null) {
					continue;
				}
				if (nextChapter.modified) continue;
				if (nextBook.isKindNine()) {
					continue;
				}
				loadChapterFromAssets(nextBook, library, nextChapter);
			}
		}
        // With loadPanels, the book of the same pageLabel in each other panel gets the same
        // chapter loaded by the same rules.
        if (loadPanels) {
			String bookName = book.pageLabel;

			for (Object object : getLibrary().getPanels()) {
				BookModel nextLibrary = (BookModel) object;
				if (nextLibrary != library) {
					BookDocument nextBook;
					nextBook = nextLibrary.sections.findNamed(bookName);
					if (nextBook == null) continue;

					Section nextChapter = nextBook.findPage(chapterNumber);
					if (nextChapter == null) {
						continue;
					}
					if (nextChapter.modified) continue;
					if (nextBook.isKindNine()) {
						continue;
					}
					loadChapterFromAssets(nextBook, nextLibrary, nextChapter);
				}
			}
        }
		// Segments are rebuilt on every call: one EntryList for each checked resource collection
		// in pageRefs, added only when that collection has rows for this chapter.
		if (chapter.segments == null) {
			chapter.segments = new ArrayList<>();
		}
		chapter.segments.clear();
		SectionList annotationGroups;
		Schedule attributeIndex = library.pageRefs;
		annotationGroups = getLibrary().getAnnotations();
		ArrayList verseGroups = attributeIndex.entries;

		for (Object object : verseGroups) {
			NamedToggle verses = (NamedToggle) object;
			if (!verses.checked) continue;

			Note basePair = annotationGroups.findSection(verses.name);
			EntryList notes = new EntryList(basePair.id);

			// The collection's position in the annotations list is the collection_index stored in
			// the resources table; the book label is bound as a parameter while both numbers are
			// inlined.
			int groupIndex = getLibrary().getAnnotations().indexOf(basePair);
			try {
                SQLiteDatabase database = openReadableDatabase();
                if (database != null) {
					String nameToQuery = book.pageLabel;
					String queryStr = "SELECT reference, content FROM resources " +
							"WHERE collection_index = " + groupIndex +
							" AND book = ?" +
							" AND chapter = " + chapterNumber;
					Cursor cursor = database.rawQuery(queryStr, new String[] { nameToQuery });
					if (cursor.moveToFirst()) {
						do {
							String scriptureRefStr;
							int refStrIndex = cursor.getColumnIndexOrThrow("reference");
							String resourceText;
							int resTextIndex = cursor.getColumnIndexOrThrow("content");
							scriptureRefStr = cursor.getString(refStrIndex);
							resourceText = cursor.getString(resTextIndex);
							
							// Rows with a blank reference or blank content are skipped; each kept
							// row becomes a ResourceGroup keyed by its parsed ScriptureReference.
							if (StringUtils.isNotBlank(scriptureRefStr) && StringUtils.isNotBlank(resourceText)) {
								ResourceGroup text = new ResourceGroup();
								text.source = new ScriptureReference(scriptureRefStr);
								text.parseResources(resourceText);
								notes.addEntry(text);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
            catch (Exception e) {
			    String error = Log.getStackTraceString(e);
			    Log.e("AB-DataManager",error);
			}
			if (!notes.isEmpty()) {
				if (chapter.segments == null) {
					chapter.segments = new ArrayList<>();
				}
				chapter.segments.add(notes);
			}
		}
	}

	/** Load configuration. */
	public final boolean loadConfig() {
        ReaderConfigProvider settingsParser;
        settingsParser = new ReaderConfigProvider();

		Context context = appContext;
		boolean loaded = false;

		// The config name comes from the "cf" string resource when present, reversed unless it is
		// exactly Config.xml; otherwise from the asset-root search below.
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		int resID = resources.getIdentifier("cf", "string", packageName);
		String assetFilename = "";

		if (resID != 0) {
			try {
				assetFilename = context.getResources().getString(resID);
			}
			catch (Resources.NotFoundException e) {
				assetFilename = null;
			}
		} 
		if (StringUtils.isNotBlank(assetFilename)) {
			if (!assetFilename.equals("Config.xml")) {
				// The resource holds the file name reversed
                StringBuilder obFlipped = new StringBuilder(assetFilename);
                assetFilename = obFlipped.reverse().toString();
			}
		} else {
			try {
				// The first root asset in listing order wins if it is named Config.xml, or if its
				// name contains "c", has no dot and is exactly ten characters long.
				String[] filenames = context.getAssets().list("");
				if (filenames != null) {
					List contents = Arrays.asList(filenames);
					for (Object object : contents) {
						String nextFilename = (String) object;
						if (StringUtils.isBlank(nextFilename)) {
							continue;
						}
						if (nextFilename.equals("Config.xml")) {
							assetFilename = nextFilename;
							break;
						} else if (nextFilename.contains("c")) {
							if (!nextFilename.contains(".")) {
								if (nextFilename.length() == 10) {
									assetFilename = nextFilename;
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// An IO failure here is only logged; the blank name then makes loadXmlFromString
				// set lastError and return false.
				String error = "Unable to get config filename";
				String iofError = e.getMessage();
				if (iofError != null) {
					error += ": " + iofError;
				}
				Log.e("DataManager", error);
			}
		}
		// The parser fills the shared library, so everything below depends on it and runs only on
		// success.
		loaded = loadXmlFromString(settingsParser, assetFilename, "App configuration");
		if (loaded) {
			getFileManager();
			ReaderSession currentLibrary = getLibrary();
			CallbackAdapter transformer = new CallbackAdapter(9);
			transformer.transform(currentLibrary.readerSettings.accessSettings.title);
			ReaderSettings librarySettings = currentLibrary.readerSettings;
			UserPageStyles pageStyles = librarySettings.accessSettings;
			// subtitle is derived from message by a CallbackAdapter of kind 9, the decoder of hidden
			// strings, which here gives message back unchanged.
			String decodedValue = transformer.transform(pageStyles.message);
			librarySettings.accessSettings.subtitle = decodedValue;

			ReaderSettings settings = getSettings();
			if (settings != null) {
				boolean busy = settings.analytics.enabled;
				if (busy) {
					// When analytics is enabled, the analytics settings are handed to the
					// application's network holder.
					application.networkHolder.host = settings.analytics;

					if (busy) {
						ArrayList list = (ArrayList) settings.analytics.metadata;
						for (Object object : list) {
							PreferenceStore nextObj = (PreferenceStore) object;
						}
					}
				}
			}
			LanguageList languageList = getLibrary().readerSettings.fontStore;
			// The translator's bundle becomes the parsed language list, so later lookups use the
			// configured languages.
			Translator.INSTANCE.bundle = languageList;

			FileManager fileManager = getFileManager();
            currentLibrary = getLibrary();
            // The contents file is optional: blank contents text clears lastError and returns
            // success, and an IO error while parsing sets lastError while the method still returns
            // true.
            String filename = (String) currentLibrary.readerConfig.source;
			String errorInfo = null;
			if (StringUtils.isNotBlank(filename)) {
				String text;
				if (currentLibrary.compressedAssets) {
					text = fileManager.readAsset(filename);
				} else {
					boolean reformat = FileManager.hasNoExtension(filename);
					text = fileManager.readAssetText(filename, reformat).toString();
				}
				if (!StringUtils.isNotBlank(text)) {
					lastError = null;
					return loaded;
				}
				ParserFactory contentsParser = new ParserFactory(3);
				contentsParser.source = currentLibrary.readerConfig;
				try {
					ByteArrayInputStream stream;
					stream = new ByteArrayInputStream(text.getBytes("UTF-8"));
					try {
						contentsParser.input = stream;
						contentsParser.parse();
					} finally {
						stream.close();
					}
				} catch (IOException e) {
					errorInfo = "Could not process contents file: ";
					errorInfo += filename;
				}
			}
			if (errorInfo != null) {
				lastError = errorInfo;
			}
		}
		return loaded;
	}
	/** Load history. */
	public final HistoryList loadHistory() {
        // pendingChange marks that history has been read; the first call parses history.xml from
        // the files directory when it exists and sets the flag even when there is no file, so
        // later calls return the same list without reading.
        HistoryList historyContent = getLibrary().getTtsSettings();
		if (!historyContent.pendingChange) {
			String historyPath = getHistoryPath();

            if (AppUtils.fileExists(historyPath)) {
				StringBuilder sbText = FileManager.readFileText(historyPath);

				ByteArrayInputStream stream;
				try {
                    String xml = sbText.toString();
                    stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				
					try {
                        ParserFactory parser;
                        parser = new ParserFactory(4);
						parser.source = historyContent;
						parser.input = stream;
						
						parser.parse();
						
					} finally {
						stream.close();
					}
				} catch (IOException e) {
					// A parse failure is logged under "History", and the flag below is still set.
					Log.e("History", e.getMessage() != null ? e.getMessage() : "");
				}
			}
			historyContent.pendingChange = true;
		}
        return historyContent;
	}
	
	/** Load library, waiting while another thread is loading it.
	 * @return true if successful */
	public final synchronized boolean loadLibrary(boolean allowReload) {
        ReaderSession library;
		library = getLibrary();

		// Callers that find a load in progress wait on this manager's monitor until the loading
		// thread's notifyAll; alreadyLoading only changes the log text.
		boolean alreadyLoading = false;
		while (library.loading) {
			try {
				this.wait();
				alreadyLoading = true;
			}
			catch (InterruptedException e) {
				// The interrupt status is restored and the load is abandoned, with lastError set
				// and false returned.
				Thread.currentThread().interrupt();
				this.lastError = "Library loading was interrupted";
				return false;
			}
		}
		// Without allowReload, a library that already has playable content is reported as loaded
		// without doing any work.
		if (!allowReload && library.hasPlayableContent()) {
			Log.i("AB-DataManager", alreadyLoading?"Library already loaded by another thread":"Library already loaded");
			return true;
		}
		// The finally block clears the flag and wakes waiters, also when an exception escapes.
		library.loading = true;
		boolean loaded;
		try {
			Log.i("AB-DataManager","Loading library...");
			// A library that already has books is reset before reloading, so collections are not
			// added twice.
			if (!library.books.isEmpty()) {
				library.reset();
				// The quizzes' unlocks and scores are read again into the reloaded books.
				if (application.miscHolder != null) {
					application.miscHolder.enabled = true;
				}
			}
			loaded = loadConfig();
			// The documents shipped in the assets' "documents" folder are listed for the document
			// viewer; the list is rebuilt on every load.
			library.assetFiles.clear();
			library.documents.clear();
			// The app's package name, which is also its store listing id (prefix).
			library.packageName = appContext.getPackageName();
			library.prefix = library.packageName;
			if (loaded) {
				library.loadAssetFiles(appContext.getAssets(), "documents");
			}
			ReaderSettings settings;
            settings = getSettings();
			// User-added collections are read only when the config turns on add-bibles-in-app; the
			// log line shows how many were added.
			if (loaded && library.readerSettings.getSettings().getBoolean("add-bibles-in-app")) {
				Log.i("AB-DataManager","Loaded user-added YouVersion book collections: "+loadUserBookCollections());
			}
			// These steps run even when config loading failed; they read settings and saved
			// preferences and pick the pane layout before any book loads.
			applyFontSizes(library,settings);
			applyPreferences();
			applyLayouts();
			loadHistory();
			
			// panelOne is the first panel's collection, and the start book loads into it; a
			// missing start book fails the load only when the library has no notes either.
			BookModel panelOne = library.getFirstPanelBook();
			BookDocument booksOne = null;
			BookDocument booksTwo = null;
			if (loaded) {
				booksOne = findStartBook();
				if (booksOne != null) {
					// loaded takes the start book's result, so a failed start book also stops the
					// glossary and splash steps.
					loaded = loadBookAndSiblings(panelOne, booksOne);
				}
				else {
					if (!getLibrary().hasNotes()) {
						this.lastError = "No book found";
						loaded = false;
					}
				}
			}
			if (loaded) {
				// The glossary section, when present, is loaded with every one of its pages so it
				// can be shown as a splash.
				booksTwo = panelOne.glossarySection();
				if (booksTwo != null) {
					// splashShown is cleared before the glossary load and set again only when the
					// splash actually renders.
					this.splashShown = false;
					loaded = loadBookAndSiblings(panelOne, booksTwo);

					for (Object object : booksTwo.getPages()) {
						Section chapterToLoad = (Section) object;
						loadChapter(panelOne, booksTwo, chapterToLoad, true);
					}
				}
			}
			// The splash renders the glossary section and then preloads chapters around the start
			// chapter of the start book.
			if (loaded && settings != null && settings.getSettings().getBoolean("splash-screen")) {
				HtmlRenderer bookView = createReaderView();
				bookView.renderChapter(panelOne,booksTwo);

				splashShown = true;
				preloadAdjacentChapters(bookView,panelOne,booksOne);
			}
			// Feed scheduling runs even when loading failed.
			scheduleFeedRefresh();
			Log.i("AB-DataManager","Library loaded");
		} finally {
			library.loading = false;
			this.notifyAll();
		}
		return loaded;
	}
	
	/** Parse book file. */
	public final void parseBookFile(PlanSetup book) {
        // Reads a reading-plan asset of backslash-tagged lines into book.days: \day starts a new
        // day, \ref, \notes and \heading add items to it, and other tags either attach to the
        // current item or set the plan's id, title and description.
        FileManager fileManager = getFileManager();
        String content = book.description;
        ArrayList chapters = book.days;
        List lines = fileManager.readAssetList(content);
		if (lines != null) {
		    MarkupStyleMap tagSpecs = getLibrary().readerSettings.tagRules;
            boolean firstLine = true;

            app.plan.Section chapter = null;
			PlanItem verse = null;

            ContentEntry attribute = null;

			String number = "";
			
			for (Object object : lines) {
				String line = (String) object;
				
				if (firstLine) {
					// A leading byte-order mark on the first line would otherwise stop the first
					// tag from being recognised.
					if (line.startsWith("\uFEFF")) {
						line = line.substring(1);
					}
					firstLine = false;
				}
				
				String tag;
				if (line.startsWith("\\")) {
					// For "\tag rest", tag is the text between the backslash and the first space,
					// and the rest starts two characters after the tag; e.g. "\ref JHN 3:16" gives
					// tag "ref" and line "JHN 3:16".
					int sp = line.indexOf(" ");
					if (sp > 0) {
						tag = line.substring(1,sp);
						
						int start = tag.length()+2;
						int end = line.length();

						// For \day, the first word after the tag is the day number and the rest of
						// the line is kept; e.g. "\day 3  Creation" gives number "3" and line
						// "Creation".
						if (tag.equalsIgnoreCase("day")) {
							int i = start;
							while (i < end) {
								if (line.charAt(i) != ' ') break;
								i++;
							}
							number = "";
							while (i < end) {
								if (line.charAt(i) == ' ') break;
								number += line.charAt(i);
								i++;
							}
							while (i < end) {
								if (line.charAt(i) != ' ') break;
								i++;
							}
							start = i;
							line = line.substring(start);
						}
						else {
							if (start <= end) {
								line = line.substring(start);
							}
							else {
								line = "";
							}
							// Inline character-style tags and tags containing an asterisk are not
							// item tags; the line is rebuilt with its tag and then handled as
							// continuation text.
							MarkupEntry spec = tagSpecs.findEntry(tag);
							boolean attribTag = false;
							if (spec != null) {
								Collection markers = spec.elements;
								if (markers != null) {
									attribTag = markers.contains(MarkerType.INLINE);
								} else {
									attribTag = spec.style == StyleType.CHARACTER_STYLE;
								}
							}
							if (attribTag || tag.contains("*")) {
								line = "\\" + tag + " " + line;
								tag = "";
							}
							// Any tag other than \day clears the pending day number.
							number = "";
						}
					}
					else {
						// A bare tag with no space, such as "\day", keeps everything after the
						// backslash as the tag and leaves an empty line.
						tag = line.substring(1);
						line = "";
					}
				}
				else {
					tag = "";
				}

				if (StringUtils.isNotBlank(tag)) {
					MarkupEntry spec = tagSpecs.findEntry(tag);
					Collection markers = MarkupEntry.elementsOf(spec);
					
					if (tag.equalsIgnoreCase("day")) {
						// A \day without a positive number reuses the last day's index, or 1 for
						// the first day; e.g. after day 4, a bare "\day" adds another day 4.
						int num = StringUtils.parseDigitsInt(number);
						if (num > 0) {
							chapter = new app.plan.Section(num);
							chapters.add(chapter);
						}
						else {
							int index = chapters.size()-1;
							num = chapters.isEmpty()?1:((app.plan.Section) chapters.get(index)).index;
							
							chapter = new app.plan.Section(num);
							chapters.add(chapter);
						}
						// A new day resets the current item, so later attachments cannot land on
						// the previous day's item.
						verse = null;
					}
					else
					if (tag.equalsIgnoreCase("ref")) {
						// \ref, \notes and \heading are ignored until the first \day has been
						// seen.
						if (chapter != null) {
							verse = new PlanItem();
							ScriptureReference ref = new ScriptureReference(line);
							
							verse.type = ItemType.REFERENCE;
							verse.reference = ref;
							chapter.tasks.add(verse);
						}
					}
					else
					if (tag.equalsIgnoreCase("notes")) {
						if (chapter != null) {
							verse = new PlanItem();
							verse.type = ItemType.NOTES;
							chapter.tasks.add(verse);
							
							com.bumptech.glide.c_2.G(verse.getText(), line);
						}
					}
					else
					if (tag.equalsIgnoreCase("heading")) {
						if (chapter != null) {
							// Consecutive \heading lines go into the same heading item; a heading
							// after any other item starts a new one.
							if (verse == null || verse.type != ItemType.HEADING) {
								verse = new PlanItem();
								verse.type = ItemType.HEADING;
								chapter.tasks.add(verse);
							}
							com.bumptech.glide.c_2.G(verse.getText(), line);
						}
					}
					else
					if (verse != null && !markers.contains(MarkerType.COMMENT)) {
						verse.type = ItemType.NOTES;
						if (verse.attachment == null) {
							verse.attachment = new FontFaceList();
						}
                        FontFaceList attachments = verse.attachment;
						attribute = new ContentEntry();
						
						attribute.type = tag;
						attribute.value = "";
						attribute.content = line;

						attachments.add(attribute);
					}
					else
					if (tag.equalsIgnoreCase("id")) {
						book.title = line;
					}
					else
					if (tag.equalsIgnoreCase("title")) {
						com.bumptech.glide.c_2.G(book.values, line);
					}
					else
					if (tag.equalsIgnoreCase("descr")) {
						com.bumptech.glide.c_2.G(book.extraValues, line);
					}
					else
					if (tag.equalsIgnoreCase("img")) {

					}
				}
				else
				if (attribute != null) {
					// Untagged non-blank lines continue the last ContentEntry.
					if (StringUtils.isNotBlank(line)) {
						attribute.appendContent(line);
					}
				}
			}
			// open is set only when the asset could be read.
			book.open = true;
		}
	}
	/** Load user book collections.
	 * @return number of book collections loaded */
	public final int loadUserBookCollections() {
		// Each folder in the user-collection directory under the files directory whose name gives
		// a positive number is a collection id; ids already in the library are skipped, and the
		// rest are parsed from their book-collection.xml.
		int number = 0;

        ChapterShareManager resourceLoader;
        resourceLoader = getResourceLoader();

        // The resource loader's source and cache are the library and file manager that
        // getResourceLoader sets on it.
        ReaderSession currentLibrary = (ReaderSession) resourceLoader.source;
        FileManager fileManager = (FileManager) resourceLoader.cache;
        File filesDir = null;
		
		String path = fileManager.getFilesDirPath();
		if (StringUtils.isNotBlank(path)) {
			path = AppUtils.joinPath(path, "youversion");
			filesDir = new File(path);
		}
		if (filesDir != null) {
			if (filesDir.exists()) {
				if (filesDir.isDirectory()) {
					File[] files = filesDir.listFiles();
					if (files != null) {
						for (File nextDir : files) {
							int accountId = 0;
                            if (nextDir != null) {
								String idString = nextDir.getName();
                                accountId = StringUtils.parseTrailingInt(idString);
							}
							if (accountId > 0) {
                                BookModel existingLibrary = currentLibrary.findBookById(accountId);
                                ArrayList ownerList = currentLibrary.books;
                                if (existingLibrary == null) {
									File configFile = null;
									if (nextDir != null) {
										String child = "book-collection.xml";
										configFile = new File(nextDir, child);
									}
									if (configFile != null) {
										if (configFile.exists()) {
											if (configFile.isFile()) {
												// The list size before parsing shows whether the
												// parser appended a collection; when the list grew,
												// its last element is taken as the new collection.
												int index = ownerList.size();
												try {
													InputStream stream = new FileInputStream(configFile);
													try {
														ReaderConfigProvider parser;
														parser = new ReaderConfigProvider();

														parser.source = currentLibrary;
														parser.input = stream;
														parser.parse();
													} finally {
														stream.close();
													}
                                                    BookModel nextLibrary = null;
                                                    if (ownerList.size() > index) {
														Object object = ownerList.get(ownerList.size()-1);
														nextLibrary = (BookModel) object;
													}
													if (nextLibrary != null) {
														ArrayList sections = nextLibrary.sections;
														for (Object object : sections) {
															BookDocument nextBook = (BookDocument) object;
															if (nextBook != null) {
																// Each new book gets its file name set and, when it
																// has no pages, pages from its page spec.
																ChapterShareManager.ensureFileName(nextBook);

                                                                List pages = nextBook.getPages();
																if (pages.isEmpty()) {
																	nextBook.parsePageSpec();
																}
															}
														}
														number++;
													}
												}
												catch (Exception e) {}

											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return number;
	}	
	/** Load XML from string.
	  * @param parser the configParser to use
	  * @param name asset filename or key to locate an XML string
	  * @param description a description to prefix error messages or empty string
	  * @return a success flag */
	public final boolean loadXmlFromString(
			ReaderConfigProvider parser, String name, String description) {

        // A blank name fails at once with lastError built from the description; a blank asset text
        // fails without touching lastError.
        if (StringUtils.isBlank(name)) {
			this.lastError = TextFormat.concat(description," file not found");
			return false;
		}
		long start = Calendar.getInstance().getTimeInMillis();
		
		// Two timings are logged: one for reading the asset and one for parsing it.
		FileManager assetLoader = getFileManager();
		String xmlStr = assetLoader.readAsset(name);

		logTiming(description + " loaded", start);
		start = Calendar.getInstance().getTimeInMillis();

		boolean loaded = false;
		if (StringUtils.isNotBlank(xmlStr)) {
			ByteArrayInputStream stream;
			try {
				stream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
				
				try
				{
					// Every parse writes into the shared library, and the parser gets the Android
					// release string as its prefix.
					parser.source = getLibrary();
					parser.prefix = Build.VERSION.RELEASE;
					parser.input = stream;
					parser.parse();

					loaded = true;

					logTiming(description + " completed",start);
				}
				finally {
					stream.close();
				}
			}
			catch (IOException e) {
				// On an IO error lastError names both the description and the asset, e.g. "Could
				// not process App configuration: Config.xml".
				this.lastError = "Could not process "+description+": ";
				this.lastError += name;
			}
		}
		
		return loaded;
	}
	
    /** Open book to be shown on startup. */
	public final void openBook(BookModel library) {
		// Only the glossary section is opened: it is loaded if empty, each page is loaded with its
		// panel counterparts, and it is then rendered in a new reader view.
		BookDocument book = library.glossarySection();
		if (book != null) {
			loadBookIfNeeded(library,book);

			for (Object object : book.getPages()) {
				Section chapter = (Section) object;
				loadChapter(library,book,chapter,true);
			}
			HtmlRenderer bookView = createReaderView();
            bookView.renderChapter(library,book);
			splashShown = true;
		}
	}

	/** Preload adjacent book chapters. */
	public final void preloadAdjacentChapters(
			HtmlRenderer bookView, BookModel library, BookDocument book) {
		if (book == null) return;
		List chapters = book.getPages();
		if (chapters.isEmpty()) return;

		// The start chapter, the one after it and, when the start is above 1, the one before are
		// downloaded and rendered; e.g. start 5 renders 5, 6 and 4, and start 1 renders 1 and 2.
		// Without a positive start chapter the first two pages by position are used.
		int page = getStartChapter(book);
		if (page > 0) {
			Section chapter = book.findPage(page);
			if (chapter != null) {
                getContentManager().ensureDownloaded(book, chapter);
                bookView.renderPage(book, library, chapter);
            }
			page++;

            chapter = book.findPage(page);
			if (chapter != null) {
                getContentManager().ensureDownloaded(book, chapter);
                bookView.renderPage(book, library, chapter);
            }
			// page is set back to the start chapter before stepping down to the previous one.
			page--;

			if (page > 1) {
				page--;

                chapter = book.findPage(page);
				if (chapter != null) {
                    getContentManager().ensureDownloaded(book, chapter);
                    bookView.renderPage(book, library, chapter);
                }
			}
		}
		else {
			Section chapter = (Section) book.getPages().get(0);
            getContentManager().ensureDownloaded(book, chapter);
            bookView.renderPage(book, library, chapter);

            if (book.getPages().size() > 1) {
                chapter = (Section) book.getPages().get(1);
                getContentManager().ensureDownloaded(book, chapter);
                bookView.renderPage(book, library, chapter);
            }
		}
	}
	
	/** Restore preference values. */
	public final void restorePreferenceValues() {
		// Only fields with a saved key, the field's placeholder, are touched: list fields get the
		// saved string and checkbox fields "true" or "false", while other field types keep their
		// selection.
		SharedPreferences preferences;
        preferences = appContext.getSharedPrefs();

		ArrayList entries = getLibrary().getFields();
		for (Object object : entries) {
			FormField entry = (FormField) object;
            String propertyName  = entry.placeholder;

			if (((AppStorage) preferences).preferences.contains(propertyName)) {
				switch (entry.type) {
					case LIST:
                        entry.selectedKey = ((AppStorage) preferences).getString(propertyName, null);
						break;
					case CHECKBOX:
						boolean checked = ((AppStorage) preferences).getBoolean(propertyName,false);
                        entry.selectedKey = checked ? "true" : "false";
						break;
				}
			}
		}
	}
	/** Apply current preference values. */
	public final void applyPreferences() {
		// Saved user choices are copied over the config settings; most are applied only when the
		// matching "settings-..." flag is on in the config, and otherwise the config value stands.
		SharedPreferences preferences;
        preferences = appContext.getSharedPrefs();
		if (preferences != null)
		{
            // The saved audio-auto-download string is mapped through DownloadPolicy.BY_VALUE and
            // stored as the policy's value under audio-download-mode.
            String audioDownloadMode = ((AppStorage) preferences).getString("audio-auto-download","");
			if (StringUtils.isNotBlank(audioDownloadMode)) {
				DownloadPolicy policy;
                policy = audioDownloadMode != null ? DownloadPolicy.BY_VALUE.get(audioDownloadMode) : DownloadPolicy.ALWAYS_PROMPT;
                SettingsList settings;
				settings = getLibrary().readerSettings.getSettings();
				settings.putValue("audio-download-mode",policy.value);
			}

			String mediaMethod = ((AppStorage) preferences).getString("audio-access-method","");
			if (StringUtils.isNotBlank(mediaMethod)) {
				SettingsList settings;
                settings = getLibrary().readerSettings.getSettings();
				settings.putValue("audio-access-method",mediaMethod);
			}

			mediaMethod = ((AppStorage) preferences).getString("video-access-method","");
			if (StringUtils.isNotBlank(mediaMethod)) {
				SettingsList settings;
				settings = getLibrary().readerSettings.getSettings();
				settings.putValue("video-access-method",mediaMethod);
			}

            // Interface language: a single configured language is always used; otherwise the saved
            // choice wins when allowed and available, then the device language when indexEnabled
            // is set and that language is available, and if none applies the cache is left
            // unchanged.
            IndexedList selectionList = getLibrary().readerSettings.fontLookup;
			if (selectionList.size() == 1) {
				CurrentSelection pair = (CurrentSelection) selectionList.get(0);
				getLibrary().readerSettings.fontStore.cache = pair.language.getCode();
			}
			else {
                SettingsList settings;
				settings = getLibrary().readerSettings.getSettings();
				String code;
				CurrentSelection pair;
				if (settings.getBoolean("settings-interface-language")
						&& StringUtils.isNotBlank(code = ((AppStorage) preferences).getString("interface-language",""))
						&& (pair = selectionList.findByKey(code)) != null && pair.available) {
					getLibrary().readerSettings.fontStore.cache = code;
				}
				else if (selectionList.indexEnabled) {
					code = Locale.getDefault().getLanguage();
					pair = selectionList.findByKey(code);

					if (pair != null && pair.available) {
						getLibrary().readerSettings.fontStore.cache = pair.language.getCode();
					}
				}
			}

			SettingsList settings;
			settings = getLibrary().readerSettings.getSettings();
			if (settings.getBoolean("settings-app-layout-direction")) {
                // The saved direction defaults to the config's own value, so an unsaved preference
                // writes back the same value.
                String code = ((AppStorage) preferences).getString("app-layout-direction" , settings.getString("app-layout-direction",""));
				settings.putValue("app-layout-direction" , code);
			}

			if (getLibrary().readerSettings.getSettings().getBoolean("settings-keep-screen-on")) {
				boolean keepScreenOn = ((AppStorage) preferences).getBoolean("keep-screen-on", false);
				getLibrary().readerSettings.featureFlags.putBoolean("keep-screen-on", keepScreenOn);
			}
			if (getLibrary().readerSettings.getSettings().getBoolean("settings-share-usage-data")) {
				// Usage sharing defaults to on when it was never saved.
				boolean shareUsageData = ((AppStorage) preferences).getBoolean("share-usage-data", true);
				getLibrary().readerSettings.analytics.enabled = shareUsageData;
			}
		}
		preferences = appContext.getSharedPrefs();
        ReaderSettings settings;
        settings = getSettings();
        boolean defaultValue;
        if (preferences != null && settings != null) {
            SettingsList optionValues = settings.getSettings();
			if (optionValues.getBoolean("settings-red-letters")) {
				// The red-letter default needs both wj-enabled and show-red-letters to be on in
				// the config.
				defaultValue = optionValues.getBoolean("wj-enabled") &&
						optionValues.getBoolean("show-red-letters");
				boolean redLetters = ((AppStorage) preferences).getBoolean("red-letters", defaultValue);
				optionValues.setBoolean("show-red-letters", redLetters);
			}
			if (optionValues.getBoolean("settings-glossary-links")) {
				defaultValue = optionValues.getBoolean("show-glossary-words");
				boolean glossaryWords = ((AppStorage) preferences).getBoolean("glossary-words", defaultValue);
				optionValues.setBoolean("show-glossary-words", glossaryWords);
			}
			if (optionValues.getBoolean("settings-verse-numbers")) {
				defaultValue = optionValues.getBoolean("show-verse-numbers");
				boolean verseNumbers = ((AppStorage) preferences).getBoolean("verse-numbers", defaultValue);
				optionValues.setBoolean("show-verse-numbers", verseNumbers);
			}
			if (optionValues.getBoolean("settings-verse-layout")) {
                String verseLayout;
                verseLayout = optionValues.getString("verse-layout", "");
				verseLayout = ((AppStorage) preferences).getString("verse-layout",verseLayout);
				optionValues.putValue("verse-layout", verseLayout);
			}
			if (optionValues.getBoolean("settings-show-border")) {
				// Borders default to on: when the flag is off or the preference was never saved,
				// border-enabled is true, so only a saved choice can turn it off.
				boolean showSetting = ((AppStorage) preferences).preferences.contains("show-border");
				if (showSetting) {
					defaultValue = optionValues.getBoolean("show-border");
					defaultValue = ((AppStorage) preferences).getBoolean("show-border", defaultValue);

					getSettings().featureFlags.putBoolean("border-enabled", defaultValue);
				}
				else {
					getSettings().featureFlags.putBoolean("border-enabled", true);
				}
			}
			else {
				getSettings().featureFlags.putBoolean("border-enabled", true);
			}
			if (optionValues.getBoolean("settings-display-images-in-bible-text")) {
                String displayText;
				displayText = optionValues.getString("display-images-in-bible-text","");
				displayText = ((AppStorage) preferences).getString("display-images-in-bible-text",displayText);
				optionValues.putValue("display-images-in-bible-text",displayText);
			}
			if (optionValues.getBoolean("settings-display-videos-in-bible-text")) {
                String displayText;
				displayText = optionValues.getString("display-videos-in-bible-text","");
				displayText = ((AppStorage) preferences).getString("display-videos-in-bible-text",displayText);
				optionValues.putValue("display-videos-in-bible-text",displayText);
			}
			if (optionValues.getBoolean("settings-audio-highlight-phrase")) {
				defaultValue = optionValues.getBoolean("audio-highlight-phrase");
				boolean audioHighlightPhrase = ((AppStorage) preferences).getBoolean("audio-highlight-phrase", defaultValue);
				optionValues.setBoolean("audio-highlight-phrase", audioHighlightPhrase);
			}
			if (optionValues.getBoolean("settings-audio-speed")) {
                String audioSpeedString;
				float audioSpeed;
				// Audio speed is saved as text with "1.0" used when unsaved, and the parsed value
				// is written back; e.g. "1.25" stays "1.25" while "1" becomes "1.0".
				audioSpeedString = ((AppStorage) preferences).getString("audio-speed", "1.0");
				audioSpeed = Float.parseFloat(audioSpeedString);

				SettingEntry entry;
				entry = optionValues.find("audio-speed");
				if (entry != null) {
					entry.value = String.valueOf(audioSpeed);
				}
				else {
					optionValues.addEntry("audio-speed", String.valueOf(audioSpeed));
				}

			}
			if (optionValues.getBoolean("settings-verse-of-the-day")) {
				defaultValue = optionValues.getBoolean("verse-of-the-day-default");
				boolean verseOfTheDay = ((AppStorage) preferences).getBoolean("verse-of-the-day", defaultValue);
				optionValues.setBoolean("verse-of-the-day", verseOfTheDay);
			}
			if (optionValues.getBoolean("settings-verse-of-the-day-time")) {
                String time;
				time = optionValues.getString("verse-of-the-day-time", "");
				time = ((AppStorage) preferences).getString("verse-of-the-day-time", time);
				optionValues.putValue("verse-of-the-day-time", time);
			}
			if (optionValues.getBoolean("settings-verse-of-the-day-book-collection")) {
                String bookSelection;
                bookSelection = optionValues.getString("verse-of-the-day-book-collection", "");
				bookSelection = ((AppStorage) preferences).getString("verse-of-the-day-book-collection", bookSelection);
				optionValues.putValue("verse-of-the-day-book-collection", bookSelection);
			}
			if (optionValues.getBoolean("settings-daily-reminder")) {
				defaultValue = optionValues.getBoolean("daily-reminder-default");
				boolean dailyReminder = ((AppStorage) preferences).getBoolean("daily-reminder", defaultValue);
				optionValues.setBoolean("daily-reminder", dailyReminder);
			}
			if (optionValues.getBoolean("settings-daily-reminder-time")) {
                String time;
				time = optionValues.getString("daily-reminder-time", "");
				time = ((AppStorage) preferences).getString("daily-reminder-time", time);
				optionValues.putValue("daily-reminder-time", time);
			}
			if (optionValues.getBoolean("settings-book-selection")) {
                String bookSelection;
                bookSelection = optionValues.getString("book-select", "");
				// The preference key is book-selection, while the setting it fills is book-select.
				bookSelection = ((AppStorage) preferences).getString("book-selection", bookSelection);
				optionValues.putValue("book-select", bookSelection);
			}
			if (optionValues.getBoolean("settings-verse-selection")) {
				defaultValue = optionValues.getBoolean("show-verse-selector");
				boolean verseSelection = ((AppStorage) preferences).getBoolean("verse-selection", defaultValue);
				optionValues.setBoolean("show-verse-selector", verseSelection);
			}
		}
	}
	/** Add chapter to cache.
	  * @return true if accepted for processing. */
	public final boolean requestChapter(BookModel library, BookDocument book,
								Section chapter, ResponseCallback callback) {
        // Requests are keyed by book, collection and chapter; each accepted request registers its
        // callback, but only the first request for a key starts a load, and while the key is in
        // the holder set later requests only add listeners.
        ChapterShareManager resourceLoader;
        resourceLoader = getResourceLoader();
		boolean accepted = false;
		// All checks and the holder update run under the loader's lock, so two threads cannot both
		// start the same load.
		synchronized (resourceLoader) {
			if (chapter != null) {
				// Chapters that already hold text, and chapters the loader is not configured for,
				// are refused, and false is returned.
				if (!chapter.modified) {
					boolean valid = resourceLoader.isConfigured(book, library, chapter);
					if (valid) {
						String key = ChapterShareManager.cacheKey(book, library, chapter);
						// The listener is added before the in-flight check, so a request for a key
						// that is already loading still registers its callback.
						resourceLoader.addListener(key, callback);
						accepted = true;
						if (!((HashSet) resourceLoader.holder).contains(key)) {
							((HashSet) resourceLoader.holder).add(key);
							ChapterRequestCallback pageCallback;
							pageCallback = new ChapterRequestCallback(resourceLoader, key, 1);
							resourceLoader.loadChapter(library,book,chapter, pageCallback);
						}
					}
				}
			}
		}
		return accepted;
	}
	/** Save preference. */
	public final void savePreference(
			FormField         entry) {
        // The value is always stored as a string and written synchronously with commit, and then
        // all preferences are applied again.
        SharedPreferences.Editor editor;
		editor = ((AppStorage) appContext.getSharedPrefs()).preferences.edit();
        String name = entry.placeholder;

        editor.putString(name,entry.selectedKey);
		editor.commit();

		applyPreferences();
	}

	/** Schedule RSS feed refresh in background. */
	public final void scheduleFeedRefresh() {
		// Once feeds exist, an immediate refresh and a six-hourly one are enqueued, both requiring
		// a connected network; unique names with KEEP leave work already queued under those names
		// in place instead of replacing it.
		if (feedScheduled) {
            return;
        }
        AbstractCollection list = getLibrary().feeds;
        if (list != null && !list.isEmpty()) {
			createFeedLoader();

			Constraints constraints = new Constraints.Builder()
	                .setRequiredNetworkType(NetworkType.CONNECTED).build();

			OneTimeWorkRequest immediateWork = new OneTimeWorkRequest.Builder(FeedRefreshWorker.class)
					.setConstraints(constraints).build();
	        AppApplication appContext = this.appContext;
			WorkManager.getInstance(appContext)
					.enqueueUniqueWork("rss-feed-refresh-launch",
	                        ExistingWorkPolicy.KEEP, immediateWork);

			PeriodicWorkRequest periodicWork
					= new PeriodicWorkRequest.Builder(FeedRefreshWorker.class, 6, TimeUnit.HOURS)
					.setConstraints(constraints).build();

			WorkManager.getInstance(appContext)
					.enqueueUniquePeriodicWork("rss-feed-refresh-periodic",
	                        ExistingPeriodicWorkPolicy.KEEP, periodicWork);
        }
		
		// The flag is set even when there are no feeds, so this instance will not schedule feeds
		// added later.
		feedScheduled = true;
	}
	/** Read the application's helper. */
	public final void verifyApplication() {
		Object verifier = application.jsonHelper;
	}

	/** Resolve the configured value, reloading its source text first if it is blank. */
	public final String resolveLanguageTag() {
        // When the expanded value is blank, text read from an asset is stored on the file
        // manager's cache record, with an empty string when nothing could be read, and the
        // configured value is expanded a second time.
        ReaderSession library = getLibrary();
		String code = library.expandPlaceholders((String) library.cacheConfig.d);
		if (StringUtils.isBlank(code)) {
			FileManager fileManager = getFileManager();
			s cacheRecord = fileManager.config.cacheConfig;
			if (cacheRecord.c) {
				String filename = (String) cacheRecord.e;
				
				StringBuilder sbText = null;
				if (StringUtils.isNotBlank(filename)) {
					boolean reformat = FileManager.hasNoExtension(filename);
					sbText = fileManager.readAssetText(filename,reformat);
				}
				String text = null;
				if (sbText != null) {
					text = sbText.toString();
				}
				if (text == null) {
					text = "";
				}
				cacheRecord.d = text;
			}
			code = getLibrary().expandPlaceholders((String) getLibrary().cacheConfig.d);
		}
		return code;
	}
	/** Create search index builder for the current library. */
	public final ChatPageBuilder createSearchIndex() {
		ChatPageBuilder searchIndex;
        // The builder uses the library's assistant data and gets the same asset base URL as reader
        // views.
        searchIndex = new ChatPageBuilder(getLibrary(), getLibrary().getAssistant());

		setAssetBaseUrl(searchIndex);
		return searchIndex;
	}

	/** Build pager state for a position. */
	public final PassageLabel buildPagerState(int index, BookModel library) {
        // With book-swipe-between-books the index counts pages across the whole collection;
        // otherwise it counts chapters of the current book. In both cases a right-to-left
        // collection mirrors the index first.
        PassageLabel state = new PassageLabel();
		state.mediaType = 0;
		boolean multipleBooks = false;
		ReaderSettings preferences = getSettings();
		if (preferences != null) {
            multipleBooks = preferences.getSettings().getBoolean("book-swipe-between-books");
		}

		if (multipleBooks) {
			if (library != null) {
				int offset = library.pageCount;
				
				boolean reverse = library.defaultStyle.isRightToLeft();
				if (reverse) {
					// E.g. a pageCount of 50 mirrors index 0 to 49 and index 49 to 0.
					index = offset-index-1;
				}
				BookDocument book = library.sectionAtOffset(index);
				if (book != null) {
					loadBookIfNeeded(library,book);

					int position = library.offsetOf(book);
					state.host = book;

					// The global index becomes a local one by subtracting the book's starting
					// offset; e.g. for a book starting at 45, index 47 becomes 2.
					index -= position;
					state.source = getChapterAt(index,book);
				}
			}
		} else {
			BookDocument book;
			book = getLibrary().currentChapter;
			state.host = book;
			
			int chapterCount;
            List chapterList = getLibrary().getChapters(book);
			chapterCount = chapterList.size();
			// Front matter adds one slot at position 0; e.g. 10 chapters plus an intro give 11
			// slots, and in right-to-left order index 0 maps to 10, the last chapter.
			if (book.hasFrontMatter()) {
				chapterCount++;
			}
			boolean reverse = library.defaultStyle.isRightToLeft();
			if (reverse) {
				index = (chapterCount-index)-1;
			}
			state.source = getChapterAt(index,book);
		}
		state.suffix = "";
		
		return state;
	}
	/** Locate book to show on startup. */
	public final BookDocument findStartBook() {
        // The order of choice is the saved "book" preference (unless start-at-reference-always is
        // set), then the book part of start-at-reference, then the first section of the first
        // panel.
        ReaderSession library = getLibrary();
        String portion;
		BookDocument book;
		
		book = null;

		portion = null;
		SharedPreferences preferences = appContext.getSharedPrefs();
		if (preferences != null) {
            portion = ((AppStorage) preferences).getString("book","");
		}
		BookModel panelOne;
		panelOne = library.getFirstPanelBook();

		boolean findSavedBook;
        findSavedBook = library.readerSettings.getSettings().getBoolean("start-at-reference-always");
		if (!findSavedBook) {
			if (StringUtils.isNotBlank(portion)) {
				if (panelOne != null) {
					book = panelOne.sections.findNamed(portion);
				}
			}
		}
		if (book == null) {
            portion = library.readerSettings.getSettings().getString("start-at-reference","");
			if (StringUtils.isNotBlank(portion)) {
                // The pattern takes leading word characters as the book and the digits after any
                // single separator character as the chapter; e.g. "JHN.3" and "JHN 3" both give
                // book "JHN".
                String regex = "(\\w*).(\\d*)";
                Pattern regexPattern = Pattern.compile(regex);
                Matcher regexMatcher = regexPattern.matcher(portion);

				portion = null;
				if (regexMatcher.find()) {
					portion = regexMatcher.group(1);
				}
				if (StringUtils.isNotBlank(portion) && panelOne != null) {
					book = panelOne.sections.findNamed(portion);
				}
			}
		}
		if (book == null) {
			panelOne = library.getFirstPanelBook();
			if (panelOne != null) {
				book = panelOne.firstSection();
			}
		}
		
		StringBuilder info = new StringBuilder();
		info.append("Book to show first: ");
		if (book != null) {
			info.append(book.pageLabel);
		}
		else {
			info.append("none");
		}
		info.append(" (");
		info.append("saved book id: ");
		// The saved id is read again only for the log line.
		preferences = appContext.getSharedPrefs();
		if (preferences != null) {
            portion = ((AppStorage) preferences).getString("book","");
		}
		else {
			portion = null;
		}
		info.append(portion);
		info.append(")");
		Log.i("AB-DataManager",info.toString());
		
		return book;
	}
	/** Get specific chapter of a book, including front matter if necessary. */
	public final Section getChapterAt(int index, BookDocument book) {
        // With front matter, index 0 is the intro page and the remaining indexes shift down by
        // one; e.g. index 3 returns chapter list entry 2, and indexes out of range give null.
        List chapterList = getLibrary().getChapters(book);
		Section chapter;
		if (book.hasFrontMatter() && index == 0) {
			chapter = book.getIntroPage();
		}
		else {
			if (book.hasFrontMatter()) {
				index--;
			}
			if (index >= 0 && index < chapterList.size()) {
				chapter = (Section) chapterList.get(index);
			}
			else {
				chapter = null;
			}
		}
		return chapter;
	}
	/** Locate chapter number to show first in a book. */
	public final int getStartChapter(BookDocument book) {
		// Picture stories start at their first page's level, or 0 when there is none; other books
		// use the saved "chapter" preference unless start-at-reference-always is set, then the
		// chapter part of start-at-reference, and -1 when none applies.
		int chapterNumber;
		if (BookDocument.isPictureStory(book)) {
			Section chapter = book.firstPage();
			chapterNumber = chapter != null?chapter.level:0;

		} else {
            SettingsList options;
			options = getSettings() != null ? getSettings().getSettings() : null;
			SettingsList book_settings;
			book_settings = options != null ? options : null;
            boolean s;
			s = book_settings !=null? book_settings.getBoolean("start-at-reference-always") : false;
			chapterNumber = -1;
			if (!s) {
                SharedPreferences preferences;
				preferences = appContext.getSharedPrefs();
				if (preferences != null) {
					chapterNumber = ((AppStorage) preferences).getInt("chapter", -1);
                }
            }
			if (chapterNumber < 0) {
				ReaderSettings preferences = getSettings();
				if (preferences != null) {
                    String reference;
					reference = preferences.getSettings().getString("start-at-reference","");

					if (StringUtils.isNotBlank(reference)) {
                        String regex = "(\\w*).(\\d*)";
                        Pattern regexPattern = Pattern.compile(regex);
                        Matcher regexMatcher = regexPattern.matcher(reference);

                        chapterNumber = -1;
						if (regexMatcher.find()) {
                            reference = regexMatcher.group(2);
							// E.g. "JHN.3" gives 3, while a reference without digits gives -1.
							chapterNumber =  StringUtils.isNotBlank(reference) ? StringUtils.parseFirstInt(reference) : -1;
						}
					}
				}
			}
		}
		Log.i("AB-DataManager","Chapter to show first: "+chapterNumber);
		return chapterNumber;
	}
	/** Get current User settings. */
	public final ReaderSettings getSettings() {
        // Null only when the application supplied no shared state.
        ReaderSession library = getLibrary();
		if (library != null) {
			return library.readerSettings;
		}
		return null;
	}
	/** Get HtmlRenderer instance for current library. */
	public final HtmlRenderer createReaderView() {
        HtmlRenderer bookView;
        // Each call builds a new renderer for the library with the illustration list, the asset
        // base URL, and this manager as its display mode.
        bookView = new HtmlRenderer(getLibrary());
		bookView.pendingItems = getIllustrationNames();
        setAssetBaseUrl(bookView);
        bookView.displayMode = this;
        return bookView;
	}
	/** Get FeedLoader instance. */
	public final FeedManager createFeedLoader() {
		getLibrary();
		// The feed manager shares the file manager and reports to a FeedRenderer that uses the
		// same asset base URL.
		FileManager fileManager = getFileManager();
		FeedManager feedLoader = new FeedManager(fileManager);

		FeedRenderer feedRenderer;
        feedRenderer = new FeedRenderer(getLibrary(),1);

		setAssetBaseUrl(feedRenderer);
		feedLoader.listener = feedRenderer;

		return feedLoader;
	}
	/** Get FileManager, creating it on first use. */
	public final FileManager getFileManager() {
		// Created on first use with the current library, and shared by all the loaders here.
		if (fileManager == null) {
			fileManager = new FileManager(appContext,getLibrary());
		}
		return fileManager;
	}
	/** Get history path. */
	public final String getHistoryPath() {
        FileManager fileManager = getFileManager();
		// The path is the files directory plus history/history.xml.
		String filesDirPath = fileManager.getFilesDirPath();
        String path = AppUtils.joinPath(filesDirPath, "history");
        return AppUtils.joinPath(path, "history.xml");
	}
	/** Get list of illustration asset filenames. */
	public final List getIllustrationNames() {
		// The listing is cached even when it is empty or listing failed, so it is tried once per
		// manager.
		if (illustrationNames == null) {
			illustrationNames = new ArrayList();
			try {
				Context context = appContext;
				AssetManager assets = context.getAssets();
                String[] filenames;
				filenames = assets.list("illustrations");
				if (filenames != null) {
					List filenameList = Arrays.asList(filenames);
					illustrationNames.addAll(filenameList);
				}
			}
			catch (IOException e) {
				Log.e("DataManager","Unable to get list of asset filenames");
			}
		}
		return illustrationNames;
	}
	/** Get ContentRenderer, creating it on first use. */
	public final ContentRenderer getResourceHelper() {
        if (resourceHelper == null) {
            resourceHelper = new ContentRenderer(appContext,8);
        }
		return resourceHelper;
	}
	/** Get ReaderSession from application. */
	public final ReaderSession getLibrary() {
		// Filled from the application's shared state on first use; it stays null while the
		// application is null.
		if (library == null) {
			AppApplication app = application;
            if (app != null) {
				library = app.sharedState;
			}
		}
		return library;
	}
	/** Get MediaQuizManager. */
	public final MediaQuizManager getLinkManager() {
        // Created on first use; getContentManager also calls this, so creating the download
        // manager creates this one too.
        if (linkManager == null) {
            ReaderSession library = getLibrary();
            FileManager fileManager = getFileManager();
            AppApplication app = application;
            linkManager = new MediaQuizManager(app, library, fileManager);
        }
		return linkManager;
	}
    /** Get AudioDownloadManager. */
	public final AudioDownloadManager getContentManager() {
        if (contentManager == null) {
            ReaderSession library = getLibrary();
            FileManager fileManager = getFileManager();
            MediaQuizManager linkManager = getLinkManager();
            AppApplication appContext = this.appContext;
            contentManager = new AudioDownloadManager(appContext,library,fileManager, linkManager);
        }
		return contentManager;
	}

	/** Get a readable database. */
	public final SQLiteDatabase openReadableDatabase() {
		// The file name comes from the library config; once open2 reports success, the helper is
		// closed and a readable handle is requested from it and cached. Without a name, or after
		// an SQLException, null is returned and the next call tries again.
		if (readableDb == null) {
            ReaderSession library = getLibrary();
			String filename = library.databaseName;

			if (StringUtils.isBlank(filename)) {
				Log.e("DataManager", "Database filename not specified for app");
			}
			else {
				try {
					AssetDatabaseHelper dbHelper = new AssetDatabaseHelper(appContext,filename,true);
					boolean opened = dbHelper.open2();
					
					if (opened) {
						dbHelper.close();
						readableDb = dbHelper.getReadableDatabase();
					}
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return readableDb;
	}
	/** Get a writable database. */
	public final SQLiteDatabase openWritableDatabase() {
		if (writableDb == null) {
			try {
				// The writable store is always the fixed file database.db, whatever the library's
				// database name.
				String filename = "database.db";
				AssetDatabaseHelper dbHelper = new AssetDatabaseHelper(appContext,filename,false);

				boolean opened = dbHelper.open2();
				
				if (opened) {
					dbHelper.close();
					writableDb = dbHelper.getWritableDatabase();
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return writableDb;
	}
	
	/** Get feed renderer using the default locale. */
	public final FeedRenderer createVerseLoader() {
		FeedRenderer feedRenderer;
        feedRenderer = new FeedRenderer(getLibrary(),1);

		// Unlike the renderer in createFeedLoader, this one gets the default locale as its source.
		feedRenderer.source = Locale.getDefault();
		setAssetBaseUrl(feedRenderer);

		return feedRenderer;
	}
	
	/** Get ChapterShareManager instance. */
	public final ChapterShareManager getResourceLoader() {
		// The loader's holder set and listener map back requestChapter, and its source and cache
		// give loadUserBookCollections the library and the file manager.
		if (resourceLoader == null) {
            ReaderSession library = getLibrary();
			FileManager fileManager = getFileManager();
            ChapterShareManager loader = new ChapterShareManager();

			loader.holder = new HashSet<>();
			loader.listeners = new HashMap<>();
			loader.source = library;
			loader.cache = fileManager;
			resourceLoader = loader;
		}
		return resourceLoader;
	}
	
	/** Apply book/chapter layouts from preferences. */
	public final void applyLayouts() {
		// Saved layouts replace the config's collections pane by pane: one for single pane, up to
		// two for two-pane plus portrait and landscape sizes, and up to three for verse-by-verse;
		// a pane whose first saved collection is blank keeps its config list.
		ReaderSettings settings = getSettings();
		if (settings != null) {
			AppStorage typedPreferences = ((AppStorage) appContext.getSharedPrefs());
			int valueInt;

            String bookCollection = typedPreferences.getString("layout-single-bc", "");
			if (StringUtils.isNotBlank(bookCollection)) {
                Pane pane;
				pane = settings.panelModes.getPane(PaneMode.SINGLE_PANE);
                pane.items.clear();
				pane.items.addItem(bookCollection);
			}
			Log.i("AB-DataManager", "Loading preference - Single Pane: " + bookCollection);

			bookCollection = typedPreferences.getString("layout-two-pane-bc1", "");
			String bookCollection2 = typedPreferences.getString("layout-two-pane-bc2", "");
			Log.i("AB-DataManager", "Loading preference - Two Pane 1: " + bookCollection);
			Log.i("AB-DataManager", "Loading preference - Two Pane 2: " + bookCollection2);

			if (StringUtils.isNotBlank(bookCollection)) {
                Pane pane;
				pane = settings.panelModes.getPane(PaneMode.TWO_PANE);
                pane.items.clear();
				pane.items.addItem(bookCollection);
				
				if (StringUtils.isNotBlank(bookCollection2)) {
					pane.items.addItem(bookCollection2);
				}
				valueInt = typedPreferences.getInt("layout-two-pane-size-portrait", -1);
				// -1 marks an unsaved size; 0 and above are applied.
				if (valueInt >= 0) {
					pane.settings.setInt(valueInt, "size-portrait");
				}
				valueInt = typedPreferences.getInt("layout-two-pane-size-landscape", -1);
				if (valueInt >= 0) {
					pane.settings.setInt(valueInt, "size-landscape");
				}
			}

            bookCollection = typedPreferences.getString("layout-verse-by-verse-bc1", "");
			String bookCollection3 = typedPreferences.getString("layout-verse-by-verse-bc2", "");
			String bookCollection4 = typedPreferences.getString("layout-verse-by-verse-bc3", "");
			if (StringUtils.isNotBlank(bookCollection)) {
                Pane pane;
				pane = settings.panelModes.getPane(PaneMode.VERSE_BY_VERSE);
                pane.items.clear();
				pane.items.addItem(bookCollection);
				
				if (StringUtils.isNotBlank(bookCollection3)) {
					pane.items.addItem(bookCollection3);
				}
				if (StringUtils.isNotBlank(bookCollection4)) {
					pane.items.addItem(bookCollection4);
				}
			}
			// With fewer than two collections single pane is forced and the saved layout is
			// ignored.
			if (getLibrary().books.size() < 2) {
				settings.paneMode = PaneMode.SINGLE_PANE;
			}
			else {
                // The saved layout defaults to the key of panelModes.book; if its pane is missing
                // or hidden, the first visible pane is used, and single pane when none is visible.
                bookCollection = typedPreferences.getString("current-layout",
                        settings.panelModes.book.key);

                PaneMode layout = PaneMode.fromKey(bookCollection);

				Pane pane;
				pane = settings.panelModes.getPane(layout);
				if (pane == null || !pane.visible) {
					ArrayList panes = settings.panelModes;
					layout = PaneMode.SINGLE_PANE;
					for (Object object : panes) {
						Pane nextPane = (Pane) object;
						if (nextPane.visible) {
							layout = nextPane.book;
							break;
						}
					}
				}
				settings.paneMode = layout;
			}
			
			// The current layout is reloaded so the new pane mode and collections take effect.
			getLibrary().reloadCurrentLayout();
		}
	}

	/** Set asset base URL. */
	public final void setAssetBaseUrl(BaseHtmlWriter bookView) {
		// When the speech settings' feature flag is off, writers load assets from the app's asset
		// folder URL; otherwise they get an empty base URL.
		boolean assetMode = ((FeatureFlags) getLibrary().readerSettings.speechSettings.name).enabled;
		String filename = "";
		if (!assetMode) {
            bookView.baseUrl = !StringUtils.isBlank("file:///android_asset/") ? "file:///android_asset/" : filename;
            return;
        }
		bookView.baseUrl = !StringUtils.isBlank("") ? "".concat("/") : filename;
	}

	/** Text of the About page, read once from the "about.html" asset; "" when there is none. */
	public String aboutText;

	/**
	 * The About page's text (the "about.html" asset); "" when the app has none, which also keeps
	 * the About item out of the drawer.
	 */
	public final String getAboutText() {
		// Read once and cached; a missing asset or a read error leaves an empty string, which is
		// cached too, so a failed read is not retried.
		if (aboutText == null) {
			String text = "";
			if (appContext.hasAsset("about.html")) {
				try (InputStream in = appContext.getAssets().open("about.html")) {
					text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				} catch (IOException e) {
					Log.e("AB-DataManager", "Cannot read about.html", e);
				}
			}
			aboutText = text;
		}
		return aboutText;
	}

	/** The store of last-shown positions: this manager, through save. */
	public final DataManager getPositionStore() {
		// Callers store positions through save on this same object.
		return this;
	}

	/**
	 * Records the section last shown of a document, under "position-" and the document's page
	 * label, as the section's number.
	 */
	public final void save(BookDocument document, Section section) {
		SharedPreferences preferences = appContext.getSharedPrefs();
		// Nothing is stored unless preferences, document and section all exist, and apply writes
		// asynchronously; e.g. page label GEN and section level 3 store position-GEN = 3.
		if (preferences != null && document != null && section != null) {
			((AppStorage) preferences).preferences.edit().putInt("position-" + document.pageLabel, section.level).apply();
		}
	}

	/** Pauses whatever the shared player pool is playing (before the audio speed dialog opens). */
	public final void pauseAudio() {
		// The reader's read-along player, reached as the notification's controls reach it.
		PlaybackHolder holder = appContext.sessionStore;
		// Each player is checked and paused on its own, so both stop if both were playing.
		if (holder != null && holder.playbackListener != null && holder.playbackListener.host != null
				&& holder.playbackListener.host.isPlaying()) {
			holder.playbackListener.host.pausePlayback();
		}
		PlayerPool pool = appContext.logger;
		if (pool != null && pool.currentPlayer != null && PlayerPool.isPlaying(pool.currentPlayer)) {
			pool.currentPlayer.pause();
		}
	}

	/**
	 * Called before the account page opens: makes sure the sign-in service (whose current user
	 * the page shows) is set up.
	 */
	public final void resetLogin() {
		// Fetching the service instance is the only step taken here, and the result is not kept.
		org.renvaren.app.lib.common.account.AccountService.get();
	}
}
