/*
 * Builds a verse-of-the-day image. prepare reads today's scripture reference from the database,
 * resolves the book, chapter and page it names, and loads the plain verse text and a formatted
 * footer. buildImage calls prepare and then chooses a background asset, reusing the one saved in
 * shared preferences for today while it is still listed. It draws that background onto a mutable
 * bitmap at most 1080 pixels wide, or onto a dark gray 1080 square when none loads, and draws the
 * text and footer over it in a centered caption style. Results stay in fields, so prepare does its
 * work once per instance and a built image is returned unchanged on later calls.
 */
package app.verse;

import app.feed.LanguageListLoader;

import app.html.HtmlRenderer;

import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.RecordList;
import app.captions.ReadingState;
import app.captions.SizeUnit;
import app.captions.StorageLocation2;

import app.main.DataManager;

import app.media3.MediaComposer;

import app.network.AppUtils;

import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;

import app.settings2.LayoutRenderer;

import app.ui4.FontUtils;

import app.util3.CalendarDate;
import app.util3.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.util.Random;

public final class VerseImageBuilder {
    public final Context context;
    public final DataManager dbHelper;
    public final ReaderSession manager;
    public final Random random;
    /**
     * Set by prepare even when the lookup fails or a dependency is null, so a failed lookup is not
     * retried on the same instance.
     */
    public boolean prepared;

    public String bookTitle;

    public ScriptureReference parsedReference;
    public BookModel book;
    public BookDocument chapter;
    public Section verse;
    public String referenceKey;
    public String verseText;

    public String footer;
    /**
     * Null means no background has been chosen yet; an empty string means a choice was made and
     * nothing usable was found.
     */
    public String backgroundFile;
    public Bitmap image;
    /**
     * Holds the caption style used for the last built image, set before the text is drawn.
     */
    public CaptionStyle layout;
    // The built image as a JPEG data URL, kept once rendered (ContentsFragment fills it).
    public String imageDataUrl;

    public VerseImageBuilder(Context context, DataManager dbHelper, ReaderSession manager) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.manager = manager;
        this.random = new Random();
    }

    /**
     * Returns a random entry's path, or an empty string when the list is empty or the drawn entry
     * is null. With more than one entry and a non-blank preferredPath, it redraws up to 10 times
     * while the pick matches preferredPath, so the result can still match after ten unlucky draws.
     * A single entry is returned even when it matches.
     */
    public final String pickBackgroundFile(RecordList backgrounds, String preferredPath) {
        if (backgrounds.isEmpty())
            return "";
        ReadingState state = backgrounds.get(random.nextInt(backgrounds.size()));
        // Try a few times to pick a background other than the given one
        if (backgrounds.size() > 1 && StringUtils.isNotBlank(preferredPath)) {
            int retryCount = 0;
            // A null draw also ends the loop and then yields an empty string.
            while (state != null && preferredPath.equals(state.path) && retryCount < 10) {
                state = backgrounds.get(random.nextInt(backgrounds.size()));
                retryCount++;
            }
        }
        return state == null ? "" : state.path;
    }

    /**
     * Returns null until the reference, book, chapter and verse text are all available.
     */
    public final Bitmap buildImage() {
        prepare();
        if (image == null && hasRequiredData()) {
            // The background is chosen only on the first build that has the required data.
            if (backgroundFile == null) {
                backgroundFile = "";
                RecordList backgrounds = manager.readerSettings.assetNames.findTagByName("background");
                if (backgrounds != null && !backgrounds.isEmpty()) {
                    SharedPreferences prefs = context == null ? null : context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                    CalendarDate today = CalendarDate.today();
                    // Year, month and day are joined by hyphens without padding, and this key must
                    // equal the saved date string exactly for a reuse.
                    String todayKey = today.year + "-" + today.month + "-" + today.day;
                    if (prefs != null) {
                        String savedDate = prefs.getString("verse-of-the-day-contents-background-date", "");
                        String savedFile = prefs.getString("verse-of-the-day-contents-background-filename", "");
                        // Reuse today's saved background if it is still available
                        String resolvedFile = "";
                        // The saved file is reused only when it is dated today and still appears
                        // in the background list.
                        if (todayKey.equals(savedDate) && StringUtils.isNotBlank(savedFile)) {
                            for (ReadingState cur : backgrounds) {
                                if (cur != null && savedFile.equals(cur.path)) {
                                    resolvedFile = savedFile;
                                    break;
                                }
                            }
                        }
                        if (StringUtils.isBlank(resolvedFile)) {
                            // Passing the saved file makes the new pick tend to differ from it,
                            // and saving the pick gives later builds on the same day the same
                            // background.
                            resolvedFile = pickBackgroundFile(backgrounds, savedFile);
                            prefs.edit()
                                    .putString("verse-of-the-day-contents-background-date", todayKey)
                                    .putString("verse-of-the-day-contents-background-filename", resolvedFile)
                                    .apply();
                        }
                        backgroundFile = resolvedFile;
                    } else {
                        // Without a context there are no preferences, so a random background is
                        // picked on each new instance and nothing is stored.
                        backgroundFile = pickBackgroundFile(backgrounds, "");
                    }
                }
            }

            Bitmap backgroundBitmap = StringUtils.isNotBlank(backgroundFile) && context != null
                    ? AppUtils.loadAssetBitmap(context.getAssets(), backgroundFile)
                    : null;
            int width;
            int height;
            Bitmap baseBitmap;
            if (backgroundBitmap == null) {
                width = 1080;
                height = 1080;
                baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(baseBitmap);
                canvas.drawColor(Color.DKGRAY);
            } else {
                width = backgroundBitmap.getWidth();
                height = backgroundBitmap.getHeight();
                // Wide images are scaled down with their aspect ratio kept: a 2160 by 1440 image
                // becomes 1080 by 720 (1440 * 1080 / 2160). Images 1080 wide or narrower keep
                // their size.
                if (width > 1080 && height > 0) {
                    height = (int) (height * 1080f / width);
                    width = 1080;
                    backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, true);
                }
                // The text is later drawn onto this bitmap through a Canvas, which needs a mutable
                // bitmap. If the copy returns null, the background is drawn onto a fresh bitmap
                // instead.
                baseBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (baseBitmap == null) {
                    baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(baseBitmap);
                    canvas.drawBitmap(backgroundBitmap, 0, 0, null);
                }
            }

            Bitmap renderedBitmap = baseBitmap;
            if (renderedBitmap != null) {
                CaptionStyle render = new CaptionStyle();
                render.videoWidth = renderedBitmap.getWidth();
                render.videoHeight = renderedBitmap.getHeight();
                render.widthUnit = SizeUnit.PERCENT;
                render.heightPercent = 0;
                if (StringUtils.isNotBlank(backgroundFile)) {
                    String cachedBackgroundFile = backgroundFile;
                    render.source = StorageLocation2.ASSETS;
                    // The background path is stored in the style's fontFamily field, with ASSETS
                    // as the source.
                    render.fontFamily = cachedBackgroundFile;
                    RecordList backgrounds = manager.readerSettings.assetNames.findTagByName("background");
                    ReadingState background = null;
                    if (backgrounds != null && StringUtils.isNotBlank(cachedBackgroundFile)) {
                        for (ReadingState cur : backgrounds) {
                            if (cur != null && cachedBackgroundFile.equals(cur.path)) {
                                background = cur;
                                break;
                            }
                        }
                    }
                    // If the background has no entry in the list or that entry has no voice data,
                    // the edge size is zeroed and the size override is cleared. Otherwise sizes
                    // come from that entry's voice.
                    if (background == null || background.voice == null) {
                        render.edgeSize = 0;
                        render.sizeOverridden = false;
                    } else {
                        render.applyRelativeSize(background.voice);
                    }
                }
                render.position = CaptionPosition.CENTER;
                render.autoSize = true;
                render.offsetUnit = SizeUnit.PERCENT;
                render.verticalOffset = 10;

                // Reader settings and the current book and chapter are applied to the style before
                // it is stored in layout.
                LayoutRenderer.applyLayout(render, manager.readerSettings, book, chapter);
                layout = render;

                // Drawing works on a separate copy, so layout is not affected by anything
                // drawScaledText does to the style it receives.
                CaptionStyle stance = new CaptionStyle();
                stance.copyFrom(render);

                // When there is no book or its font name is blank, the first family from the
                // speech settings is used.
                String fontFamilyName = book == null ? "" : book.getFontName(chapter);
                if (StringUtils.isBlank(fontFamilyName))
                    fontFamilyName = manager.readerSettings.speechSettings.getFirstFamily();

                LanguageListLoader fontFamily = FontUtils.INSTANCE.loadFontFamily(manager, context, fontFamilyName);

                // Draws in place onto the base bitmap, so the background and the text end up in
                // the same image.
                Canvas canvas = new Canvas(renderedBitmap);
                dbHelper.getResourceHelper().drawScaledText(canvas, stance, fontFamily, verseText, footer, null);
            }
            // Caching the result here means later calls skip all drawing and return this bitmap.
            image = renderedBitmap;
        }
        return image;
    }

    /**
     * verse is not checked here, but verseText is only set after a verse has been found.
     */
    public final boolean hasRequiredData() {
        return parsedReference != null && book != null && chapter != null && StringUtils.isNotBlank(verseText);
    }

    public final void prepare() {
        if (prepared)
            return;
        // Without a database helper or a session, the instance is marked prepared and buildImage
        // will return null.
        if (dbHelper == null || manager == null) {
            prepared = true;
            return;
        }
        CalendarDate today = CalendarDate.today();
        String scripture = null;

        try {
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            if (db != null) {
                // The lookup uses today's year, or 0 when the year is not positive, and falls back
                // to year 0 when that finds nothing. Any exception is logged and treated as no
                // reference.
                scripture = DataManager.getVerseReference(db, today, today.year <= 0 ? 0 : today.year);
                if (scripture == null) {
                    scripture = DataManager.getVerseReference(db, today, 0);
                }
            }
        } catch (Exception e) {
            Log.e("AB-DataManager", Log.getStackTraceString(e));
        }

        if (StringUtils.isNotBlank(scripture)) {
            this.referenceKey = scripture;
            this.parsedReference = new ScriptureReference(scripture);
            BookModel resolvedBook = null;
            // The book is resolved in order: the reference prefix, then the saved collection name,
            // then the session's first book.
            if (StringUtils.isNotBlank(parsedReference.prefix)) {
                resolvedBook = manager.findBookByName(parsedReference.prefix);
            }
            if (resolvedBook == null) {
                String name = manager.readerSettings.getSettings().getString(
                        "verse-of-the-day-book-collection",
                        "");
                if (StringUtils.isNotBlank(name)) {
                    resolvedBook = manager.findBookByName(name);
                }
            }
            if (resolvedBook == null) {
                resolvedBook = manager.getFirstBook();
            }
            this.book = resolvedBook;
            this.chapter = resolvedBook == null ? null :
                    resolvedBook.sections.findNamed(parsedReference.book);
            if (chapter != null) {
                // Book content is loaded before the page lookup, and chapter content before the
                // footer and text are built from it.
                dbHelper.loadBookIfNeeded(resolvedBook, chapter);
                this.verse = chapter.findPage(parsedReference.startChapter);
                if (verse != null) {
                    dbHelper.loadChapter(resolvedBook, chapter, verse, false);
                    this.footer = ReaderSession.formatReference(resolvedBook, parsedReference, true, true);
                    // The reference is rendered as plain text and any trailing comma is stripped.
                    this.verseText = MediaComposer.stripTrailingComma(new HtmlRenderer(manager).renderPlainText(resolvedBook, parsedReference));
                }
            }
        }
        // Set on every path that reaches this point, whether or not a verse was found.
        prepared = true;
    }
}
