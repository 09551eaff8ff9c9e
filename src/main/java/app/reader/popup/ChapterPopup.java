/*
 * Builds and manages a reader's navigation popup: tabbed grids of chapter and verse buttons,
 * action menus of icons with optional labels, and footnote dialogs. Each grid builder resets a
 * PlanTabHolder (container, items, cache, width, height), lays out rows of
 * BackgroundTrackingTextView buttons sized from merged CSS rules, and records the tab's pixel size
 * so selectSection can fit the popup to it. Touch highlighting reads on-screen button rects that
 * are cached per tab and remeasured on the first touch after a rebuild clears rectsComputed.
 * Navigation goes through the hosting activity, cast to BaseReaderActivity2. refresh closes the
 * window and any footnote dialogs opened through showFootnote.
 */
package app.reader.popup;

import app.popup.BasePopup;
import app.popup.ImageInfo;
import app.popup.PopupMenuClickListener;

import app.main.BaseReaderActivity2;

import app.reader.PopupDialogFragment;
import app.reader.PopupLayoutListener;

import app.util3.Translator;
import app.util3.StringUtils;

import app.reader2.BookModel;
import app.reader2.BookDocument;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.ScriptureReference;
import app.reader2.VerseLabel;
import app.reader2.PlaybackState;

import app.media.MediaRef;

import app.ui5.ScrollViewListener;
import app.ui5.ObservableScrollView;
import app.ui5.BackgroundTrackingTextView;

import app.settings2.ReaderSettings;

import app.css.CssRule;
import app.css.Declarations;

import app.ui4.BaseActivity;
import app.ui4.FontUtils;

import app.network.AppUtils;

import app.ui2.MultiPagerAdapter;

import app.annotations.AnnotationList;

import app.network2.ApiRequestBuilder;

import app.selection.CurrentSelection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Holds the tab holders and the layout values shared by the builders. It implements
 * ScrollViewListener because addSection registers this object on every section's scroll view.
 */
public final class ChapterPopup extends BasePopup implements ScrollViewListener {
    /**
     * The hosting activity, cast once in the constructor; the navigation methods cast it again to
     * BaseReaderActivity2 to reach its reader API.
     */
    public final PopupListener listener2;
    /**
     * PlanTabHolders in the order addSection created them. A holder's index field equals its
     * position here, and setupTabs hands this same list to the pager adapter, so tab order follows
     * creation order.
     */
    public final ArrayList sectionList;
    public final ReaderSession viewState;
    /**
     * Stays null until a caller assigns it. refresh checks it before use, but showFootnote uses it
     * directly.
     */
    public FragmentManager fragmentManager = null;
    public int lastPosition = 0;
    public PlanTabHolder bookSection;
    public PlanTabHolder chapterSection;
    /**
     * Set by buildChapterButtons. buildVerseButtons reuses it, so the verse grid gets the chapter
     * grid's column count only when chapters were built first.
     */
    public int columnsPerRow;
    public CustomisedWebView webView;
    /**
     * Sum of frame and inner padding computed in buildChapterButtons; buildVerseButtons derives
     * its starting height from it.
     */
    public int horizontalPadding;
    public View contentView;
    public boolean pendingFlag;
    /**
     * Cleared by each grid rebuild and set by highlightOnTouch once the rects of all three tabs
     * have been remeasured.
     */
    public boolean rectsComputed;
    public int selectedIndex = 0;
    public int maxRowsUnused;
    public PlanTabHolder verseSection;
    /**
     * Label TextViews from open-mode menus, keyed by action id. They are cleared by refresh and
     * before each menu is built, so only the current menu's labels are reachable.
     */
    public final HashMap verseTextViews = new HashMap<>();
    public ViewPager viewPager;
    /**
     * refresh asks the activity to update its selectors only while this is set and refreshDone is
     * not; refresh always clears it afterwards.
     */
    public boolean pendingRefresh = false;
    public boolean refreshDone = false;
    public BookDocument currentBook = null;

    public ChapterPopup(BaseActivity baseActivity, ReaderSession viewState) {
        super(baseActivity, viewState);
        this.viewState = viewState;
        this.sectionList = new ArrayList<>();
        try {
            // The activity must implement PopupListener, otherwise construction fails with
            // ClassCastException.
            this.listener2 = (PopupListener) baseActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(baseActivity + " must implement OnSelectListener");
        }
    }

    /** Caches the on-screen bounds of every button of the given tab. */
    public static void updateRects(PlanTabHolder planTabHolder) {
        if (planTabHolder != null) {
            HashMap hashMap = planTabHolder.cache;
            hashMap.clear();

            for(Object next: planTabHolder.items) {
                BackgroundTrackingTextView  backgroundTrackingTextView = (BackgroundTrackingTextView)next;
                // X is stored relative to the scroll view's left edge and Y as the absolute screen
                // Y. highlightOnTouch converts touch points the same way so that the two can be
                // compared.
                int left = planTabHolder.scrollView.getLeft();
                int[] iArr = new int[2];
                backgroundTrackingTextView.getLocationOnScreen(iArr);
                Rect rect = new Rect();
                rect.left = iArr[0] - left;
                rect.top = iArr[1];
                rect.right = rect.left + backgroundTrackingTextView.getWidth();
                rect.bottom = rect.top + backgroundTrackingTextView.getHeight();
                hashMap.put(backgroundTrackingTextView, rect);
            }

        }
    }

    /**
     * While the finger is down or moving, the button under it gets the preset's selected color and
     * every other button in the tab gets its own back color. On ACTION_UP every button is
     * restored. Other actions, such as cancel, change nothing.
     */
    public static void highlightOnTouch (
            final ChapterPopup chapterPopup, MotionEvent motionEvent, final PlanTabHolder tab) {
        final View dv = tab.scrollView;
        // updateRects clears and refills this same map object, so this reference still holds the
        // fresh rects after the recomputation below.
        final HashMap rects = tab.cache;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                || motionEvent.getAction() == MotionEvent.ACTION_MOVE
                || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int rawX = (int) motionEvent.getRawX() - dv.getLeft();
            int rawY = (int) motionEvent.getRawY();
            // The cached rects stay as measured. Y is shifted by the view's current vertical
            // scroll before the lookup, and X by the view's left offset like the rects.
            int y = dv.getScrollY() + rawY;
            // Rects come from getLocationOnScreen, which only reflects a finished layout. They are
            // therefore measured on the first touch after a rebuild rather than while the buttons
            // are being built, and all three tabs are measured together.
            if(!chapterPopup.rectsComputed) {
                updateRects(chapterPopup.bookSection);
                updateRects(chapterPopup.chapterSection);
                updateRects(chapterPopup.verseSection);
                chapterPopup.rectsComputed = true;
            }

            // Example: a cached rect of left 10, top 300, right 60, bottom 350. A touch at raw
            // (40, 320), with a view left of 0 and scrollY 0, gives (40, 320), which the rect
            // contains, so that button is painted in the selected color.
            for(Object o: rects.entrySet()) {
                Map.Entry<BackgroundTrackingTextView, Rect> next = (Map.Entry<BackgroundTrackingTextView, Rect>) o;
                BackgroundTrackingTextView button = next.getKey();
                if((next.getValue()).contains(rawX, y) == true
                        && motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    // The selected color is looked up under "ButtonSelectedColor" for the current
                    // preset, and Color.GRAY is passed as the default for the parse.
                    String property = chapterPopup.getPreferences().fontRegistry.getString(
                            "ButtonSelectedColor", chapterPopup.getPreferences().getPresetName());
                    button.setBackgroundColor(AppUtils.parseColorOrDefault(Color.GRAY, property));
                    continue;
                }
                button.setBackgroundColor(button.getBackColor());
            }
        }
    }

    /** Opens another book at the given chapter, or moves within the current one. */
    public static void openChapter(ChapterPopup chapterPopup, BookDocument book, int chapter, int verse) {
        BaseReaderActivity2 activity = (BaseReaderActivity2) chapterPopup.listener2;
        if (book != null && book != activity.getState().currentChapter) {
            String verseText = verse > 0 ? Integer.toString(verse) : "";
            activity.showPage(activity.getState().getFirstPanelBook(), book, chapter, verseText, false);
            return;
        }
        activity.openReference(chapter, verse);
    }

    /**
     * i indexes the sections of the first panel's book model. The chosen book is made the
     * activity's selected book before the method decides what to open.
     */
    public final void onBookSelected(int i) {
        BaseReaderActivity2 m = (BaseReaderActivity2) this.listener2;
        BookModel state = m.getState().getFirstPanelBook();
        BookDocument book2 = (BookDocument) state.sections.get(i);
        m.setSelectedBook(book2);
        Section firstPage;
        // With "hide-empty-chapters" on, the first entry of the visible pages is used, and a null
        // or empty list means no first page. Otherwise firstPage() decides. The list is cast to
        // ArrayList, so getVisiblePages must return one.
        if (m.getState().readerSettings.getSettings().getBoolean("hide-empty-chapters")) {
            List visiblePages = book2.getVisiblePages();
            if (visiblePages != null) {
                ArrayList pageList = (ArrayList) visiblePages;
                if (!pageList.isEmpty()) {
                    firstPage = (Section) pageList.get(0);
                } else {
                    firstPage = null;
                }
            } else {
                firstPage = null;
            }
        } else {
            firstPage = book2.firstPage();
        }
        // Order of choice: a song book opens the songs view; else the first page's level is opened
        // as the chapter; else front matter opens at chapter 0; else a confirm dialog names the
        // book, titled from a string resource.
        if (book2.isSongBook()) {
            m.openSongs(book2);
        } else if (firstPage != null) {
            m.showPage(state, book2, firstPage.level, "", false);
        } else if (book2.hasFrontMatter()) {
            m.showPage(state, book2, 0, "", false);
        } else {
            AppApplication applicationContext = (AppApplication) m.getApplicationContext();
            m.showConfirm(applicationContext.getString(2131951644), "No content found in book '" + book2.pageLabel + "'", null);
        }
    }

    /**
     * Rebuilds the chapter tab for the given book, or for the session's current chapter when it is
     * null. With no book at all, there is no intro row, no media layout and no buttons. The method
     * leaves the tab's width and height set for selectSection.
     */
    public final void buildChapterButtons(BookDocument book) {
        ReaderSettings settings = viewState.readerSettings;
        BookModel bookModel = viewState.getFirstPanelBook();
        BookDocument selectedBook;
        if (book != null) {
            selectedBook = book;
        } else {
            selectedBook = viewState.currentChapter;
        }
        boolean hasIntro = selectedBook != null && selectedBook.hasFrontMatter();
        CssRule chapterRule = settings.mergeStyles("ui.button.chapter-number", bookModel, selectedBook);
        CssRule introRule = settings.mergeStyles("ui.button.chapter-intro", bookModel, selectedBook);
        // readDimension returns pixels. The defaults are 50 dp for chapter button width and height
        // and 35 dp for the intro row height.
        int buttonWidth = readDimension(chapterRule, "width", 50);
        int buttonHeight = readDimension(chapterRule, "height", 50);
        int introHeight = readDimension(introRule, "height", 35);
        BaseActivity activity = this.context;
        int buttonMargin = AppUtils.dpToPx(activity, 2);
        int buttonPadding = AppUtils.dpToPx(activity, 3);
        int sectionPadding = AppUtils.dpToPx(activity, 3);
        int outerMargin = AppUtils.dpToPx(activity, 8);
        int innerPadding = AppUtils.dpToPx(activity, 3);
        PlanTabHolder chapterTab = this.chapterSection;
        // The tab is fully reset, covering views, button list, rect cache and size, so a rebuild
        // for another book starts empty.
        chapterTab.container.removeAllViews();
        chapterTab.items.clear();
        chapterTab.cache.clear();
        chapterTab.width = 0;
        chapterTab.height = 0;
        LinearLayout container = this.chapterSection.container;
        // A null chapter list counts as zero chapters and yields a grid with no chapter buttons.
        List chapters = viewState.getChapters(selectedBook);
        int chapterCount;
        if (chapters != null) {
            chapterCount = chapters.size();
        } else {
            chapterCount = 0;
        }
        boolean isMedia = selectedBook != null && selectedBook.isAudio();
        // horizontalPadding sums 2×3 dp section padding, 2×6 dp, 2×8 dp outer margin and 2×3 dp
        // inner padding, which is 40 dp, with each term converted to pixels separately.
        // getTotalPadding repeats the same sum.
        int outerPadding = outerMargin * 2;
        int framePadding = sectionPadding * 2 + (AppUtils.dpToPx(activity, 6) * 2 + outerPadding);
        int innerPaddingTotal = innerPadding * 2;
        this.horizontalPadding = framePadding + innerPaddingTotal;
        // The grid may use at most 97% of the available width and 80% of the available height.
        int maxWidth = (int) (AppUtils.getAvailableWidth(activity) * 0.97);
        int maxHeight = (int) (AppUtils.getAvailableHeight(activity) * 0.8);
        int marginTotal = buttonMargin * 2;
        int rowHeight = buttonHeight + marginTotal;
        int introRowHeight = introHeight + marginTotal;
        // Media books get wide buttons. Example at density 1 with a 1000 px width: 970 − 40 = 930
        // available, and three cells of 125 + 4 need 387, so 3 columns. The width becomes
        // max(min(125, 930/3 − 4), 50) = 125.
        if (isMedia) {
            int minWidth = Math.max(buttonWidth, AppUtils.dpToPx(activity, 125));
            int availableWidth = maxWidth - this.horizontalPadding;
            int columns;
            if (availableWidth >= (marginTotal + minWidth) * 3) {
                columns = 3;
            } else {
                columns = 2;
            }
            this.columnsPerRow = columns;
            buttonWidth = Math.max(Math.min(minWidth, availableWidth / columns - marginTotal), AppUtils.dpToPx(activity, 50));
        } else {
            // Widen the grid one column at a time while it is too tall and still fits
            this.columnsPerRow = 5;
            boolean done = false;
            while (!done) {
                // Example at density 1: 120 chapters, 54 px cells, 54 px rows, maxHeight 640. Five
                // columns need 24 rows, 1296 + 40 = 1336 px, which is too tall. Ten columns need
                // 12 rows, 688 px, still too tall. Eleven columns need 11 rows, 634 px, so the
                // loop stops there.
                int rows = (int) Math.ceil((double) chapterCount / this.columnsPerRow);
                int padding = this.horizontalPadding;
                int cellWidth = buttonWidth + marginTotal;
                int totalHeight = rows * rowHeight + padding;
                int columns = this.columnsPerRow;
                int totalWidth = cellWidth * columns + padding;
                if (hasIntro) {
                    totalHeight += introRowHeight;
                }
                // Growth also stops once one more column would push the width past the limit, so a
                // very long book can stay taller than maxHeight.
                if (totalHeight > maxHeight && totalWidth < maxWidth - cellWidth) {
                    this.columnsPerRow = columns + 1;
                } else {
                    done = true;
                }
            }
        }
        // The buttons are about to be replaced, so the next touch must remeasure their rects.
        rectsComputed = false;
        int padding = this.horizontalPadding;
        // Height starts from the frame padding alone (40 − 6 = 34 dp). Each intro or chapter row
        // built below adds its height.
        int contentHeight = padding - innerPaddingTotal;
        int contentWidth = (buttonWidth + marginTotal) * this.columnsPerRow + padding;
        if (hasIntro) {
            LinearLayout introRow = new LinearLayout(activity);
            introRow.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(introRow);
            int columns = this.columnsPerRow;
            contentHeight += introRowHeight;
            // The intro button spans one full row. Example with 5 columns, 50 px width and 4 px of
            // margins per cell: 4×4 + 5×50 = 266, plus its own 4 px of margins, is 270 = 5 cells
            // of 54.
            BackgroundTrackingTextView introButton = createButton((columns - 1) * marginTotal + buttonWidth * columns, introHeight, buttonMargin, buttonPadding, 0);
            // Color.parseColor throws on a string it cannot parse, so the rule must supply a
            // background color. A blank text color falls back to black.
            introButton.setBackgroundColor(Color.parseColor(settings.getStyleProperty(introRule, "background-color")));
            String introColor = settings.getStyleProperty(introRule, "color");
            introButton.setTextColor(StringUtils.isNotBlank(introColor) ? Color.parseColor(introColor) : Color.BLACK);
            FontUtils.INSTANCE.applyTypeface(viewState, introButton, introRule, activity);
            introButton.setText(Translator.INSTANCE.translate("Chapter_Introduction_Title"));
            // The "intro" tag tells the shared listeners this button apart from chapter buttons,
            // whose tags are chapter numbers.
            introButton.setTag("intro");
            introButton.setOnTouchListener(new TouchListener(this, 2));
            introButton.setOnClickListener(new PopupMenuClickListener(this, 3));
            introRow.addView(introButton);
            this.chapterSection.items.add(introButton);
        }
        int backgroundColor = Color.parseColor(settings.getStyleProperty(chapterRule, "background-color"));
        String textColorValue = settings.getStyleProperty(chapterRule, "color");
        int textColor = StringUtils.isNotBlank(textColorValue) ? Color.parseColor(textColorValue) : Color.BLACK;
        Typeface typeface = FontUtils.INSTANCE.createTypeface(activity, viewState, chapterRule);
        int fontSize = chapterRule.getIntDeclaration("font-size");
        int fontStyle = FontUtils.parseFontWeight(chapterRule);
        // Row direction comes from the book model's default style. Right-to-left rows are
        // RelativeLayouts whose buttons chain leftward from the right edge.
        int rightToLeft = bookModel.defaultStyle.isRightToLeft() ? 1 : 0;
        int column = 0;
        ViewGroup row = null;
        View previousButton = null;
        for (int index = 0; index < chapterCount; index++) {
            Section chapter = (Section) chapters.get(index);
            String tag = Integer.toString(chapter.level);
            String label = "";
            // A commentary chapter with a resolvable source reference is labelled by that
            // reference. Examples: a range from 3:16 to 4:2 gives "3:16-4:2"; a range without a
            // start verse gives "3-4", plus ":v" when an end verse is set; a single reference with
            // verse 5 gives "3:5". Digits are then localized for the book.
            if (chapter.hasCommentary()) {
                PlaybackState metadata = chapter.metadata;
                MediaRef referenceInfo;
                if (metadata != null) {
                    referenceInfo = metadata.sourceRef;
                } else {
                    referenceInfo = null;
                }
                if (referenceInfo != null && referenceInfo.isResolvable()) {
                    ScriptureReference reference = referenceInfo.reference;
                    int startChapter = reference.startChapter;
                    if (startChapter > 0) {
                        String text = Integer.toString(startChapter);
                        if (reference.isRange()) {
                            if (reference.startVerse() > 0) {
                                text = text + ":" + reference.startVerse();
                            }
                            text = text + "-" + reference.endChapter;
                            if (reference.endVerse() > 0) {
                                text = text + ":" + reference.endVerse();
                            }
                        } else if (reference.hasStartVerse()) {
                            text = text + ":" + reference.startVerse();
                        }
                        label = bookModel.localizeDigits(selectedBook, text);
                    }
                }
            }
            // Without a reference label, the chapter's title is used, and failing that its level
            // number with localized digits.
            if (StringUtils.isBlank(label)) {
                if (StringUtils.isNotBlank(chapter.title)) {
                    label = chapter.title;
                } else {
                    label = bookModel.localizeDigits(selectedBook, Integer.toString(chapter.level));
                }
            }
            // A new row starts for the first button and whenever the current row holds
            // columnsPerRow buttons. previousButton is reset so that right-to-left chaining
            // restarts at the right edge.
            if (row == null || column == this.columnsPerRow) {
                if (rightToLeft == 0) {
                    LinearLayout linearRow = new LinearLayout(activity);
                    row = linearRow;
                    linearRow.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    row = new RelativeLayout(activity);
                    row.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                container.addView(row);
                contentHeight += rowHeight;
                column = 0;
                previousButton = null;
            }
            BackgroundTrackingTextView button = createButton(buttonWidth, buttonHeight, buttonMargin, buttonPadding, rightToLeft);
            // Ids start at 100 so that LEFT_OF rules can name the previous button. Verse buttons
            // use number + 1000, which keeps the two grids' ids apart for short chapter lists.
            button.setId(index + 100);
            button.setBackgroundColor(backgroundColor);
            button.setTextColor(textColor);
            button.setTypeface(typeface, fontStyle);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            button.setText(label);
            // The tag carries the chapter's level as text, not its position in the list, and the
            // click listener reads the button from this tag.
            button.setTag(tag);
            button.setOnTouchListener(new TouchListener(this, 2));
            button.setOnClickListener(new PopupMenuClickListener(this, 3));
            if (rightToLeft != 0) {
                // Right-to-left rows are laid out from the right edge
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                if (previousButton == null) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    layoutParams.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                }
            }
            row.addView(button);
            this.chapterSection.items.add(button);
            column++;
            previousButton = button;
        }
        // When a view pager exists, 48 dp is added on top of the rows and padding.
        int totalHeight = viewPager != null ? AppUtils.dpToPx(activity, 48) + contentHeight : contentHeight;
        PlanTabHolder tab = this.chapterSection;
        tab.width = contentWidth;
        tab.height = totalHeight;
        int popupBackground = getBackgroundColor();
        // The popup frame and the grid container get the same background color, so the padding
        // around the grid matches the popup.
        contentView.findViewById(R.id.popup_container).setBackgroundColor(popupBackground);
        View containerView = container;
        containerView.setBackgroundColor(popupBackground);
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(1, this));
    }

    /**
     * Rebuilds the verse tab for one page. A null section falls back to the book's first page, so
     * the book must then be non-null. When there is still no page, the tab is left empty with a
     * size of zero.
     */
    public final void buildVerseButtons(BookDocument book, Section section) {
        PlanTabHolder verseTab = this.verseSection;
        verseTab.container.removeAllViews();
        verseTab.items.clear();
        verseTab.cache.clear();
        verseTab.width = 0;
        verseTab.height = 0;
        Section current;
        if (section == null) {
            current = book.firstPage();
        } else {
            current = section;
        }
        if (current != null) {
            ReaderSettings settings = viewState.readerSettings;
            BookModel bookModel = viewState.getFirstPanelBook();
            Context context = this.context;
            ((AppApplication) context.getApplicationContext()).getSpeechHelper().loadChapter(bookModel, book, current, true);
            // The first verse number comes from the page. For playable pages without one, it comes
            // from the first extra with a non-blank verse label. Otherwise it is 0, which produces
            // an intro button.
            String firstVerse = current.firstVerse();
            int firstNumber;
            if (StringUtils.isNotBlank(firstVerse)) {
                firstNumber = StringUtils.parseFirstInt(firstVerse);
            } else {
                firstNumber = 0;
                if (current.isPlayable()) {
                    ArrayList extras = current.metadata.getExtras();
                    for (int index = 0; index < extras.size(); index++) {
                        VerseLabel verseLabel = (VerseLabel) extras.get(index);
                        if (StringUtils.isNotBlank(verseLabel.verse)) {
                            firstNumber = StringUtils.parseFirstInt(verseLabel.verse);
                            break;
                        }
                    }
                }
            }
            // The last verse is found the same way, but by scanning the extras from the end. A
            // last number below the first means no buttons are built.
            String lastVerse = current.lastVerse();
            int lastNumber;
            if (StringUtils.isNotBlank(lastVerse)) {
                lastNumber = StringUtils.parseFirstInt(lastVerse);
            } else {
                lastNumber = 0;
                if (current.isPlayable()) {
                    ArrayList extras = current.metadata.getExtras();
                    for (int index = extras.size() - 1; index >= 0; index--) {
                        VerseLabel verseLabel = (VerseLabel) extras.get(index);
                        if (StringUtils.isNotBlank(verseLabel.verse)) {
                            lastNumber = StringUtils.parseFirstInt(verseLabel.verse);
                            break;
                        }
                    }
                }
            }
            CssRule verseRule = settings.mergeStyles("ui.button.verse-number", bookModel, book);
            int buttonWidth = readDimension(verseRule, "width", 50);
            int buttonHeight = readDimension(verseRule, "height", 50);
            int buttonMargin = AppUtils.dpToPx(context, 2);
            int buttonPadding = AppUtils.dpToPx(context, 3);
            int sectionPadding = AppUtils.dpToPx(context, 3);
            int rowHeight = buttonMargin * 2 + buttonHeight;
            int backgroundColor = Color.parseColor(settings.getStyleProperty(verseRule, "background-color"));
            String textColorValue = settings.getStyleProperty(verseRule, "color");
            int textColor = StringUtils.isNotBlank(textColorValue) ? Color.parseColor(textColorValue) : Color.BLACK;
            Typeface typeface = FontUtils.INSTANCE.createTypeface(context, viewState, verseRule);
            int fontSize = verseRule.getIntDeclaration("font-size");
            int fontStyle = FontUtils.parseFontWeight(verseRule);
            // The starting height is horizontalPadding minus 6 dp plus 48 dp, so it depends on
            // buildChapterButtons having set horizontalPadding.
            int baseHeight = horizontalPadding - sectionPadding * 2;
            int contentHeight = AppUtils.dpToPx(context, 48) + baseHeight;
            int rightToLeft = bookModel.defaultStyle.isRightToLeft() ? 1 : 0;
            ViewGroup container = this.verseSection.container;
            ViewGroup row = null;
            View previousButton = null;
            int column = 0;
            // One button is built for each number from first to last inclusive. For example, first
            // 1 and last 31 give 31 buttons, and a first of 0 adds a leading button showing the
            // intro symbol.
            while (firstNumber <= lastNumber) {
                String tag = Integer.toString(firstNumber);
                String label;
                if (firstNumber > 0) {
                    label = bookModel.localizeDigits(book, tag);
                } else {
                    label = Translator.INSTANCE.translate("Chapter_Introduction_Symbol");
                }
                // Rows wrap at the chapter grid's columnsPerRow, so the verse grid has the same
                // column count as the chapter grid.
                if (row == null || column == columnsPerRow) {
                    if (rightToLeft == 0) {
                        LinearLayout linearRow = new LinearLayout(context);
                        row = linearRow;
                        linearRow.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        row = new RelativeLayout(context);
                        row.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    container.addView(row);
                    previousButton = null;
                    column = 0;
                    contentHeight += rowHeight;
                }
                BackgroundTrackingTextView button = createButton(buttonWidth, buttonHeight, buttonMargin, buttonPadding, rightToLeft);
                button.setId(firstNumber + 1000);
                button.setBackgroundColor(backgroundColor);
                button.setTextColor(textColor);
                button.setTypeface(typeface, fontStyle);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                button.setText(label);
                button.setTag(tag);
                // Verse buttons use touch mode 0 and click mode 4, unlike the 2 and 3 given to
                // chapter buttons, so the listeners can tell the grids apart.
                button.setOnTouchListener(new TouchListener(this, 0));
                button.setOnClickListener(new PopupMenuClickListener(this, 4));
                if (rightToLeft != 0) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                    if (previousButton == null) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        layoutParams.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                    }
                }
                row.addView(button);
                this.verseSection.items.add(button);
                firstNumber++;
                previousButton = button;
                column++;
            }
            rectsComputed = false;
            // Only the height is recorded. The width stays at the 0 set by the reset at the top.
            this.verseSection.height = contentHeight;
        }
    }

    /**
     * Takes the first integer of the rule's declared value for the property and treats 0 or less
     * as missing. The result is converted from dp to pixels. Example: a declared 60 becomes the
     * pixel size of 60 dp; an absent value uses the default i.
     */
    public final int readDimension(CssRule cssRule, String str, int i) {
        int parseFirstInt = StringUtils.parseFirstInt(((Declarations) cssRule.declarations).getValue(str));
        if (parseFirstInt <= 0) {
            parseFirstInt = i;
        }
        return AppUtils.dpToPx(this.context, parseFirstInt);
    }

    /**
     * This is the same 40 dp sum as horizontalPadding in buildChapterButtons, with each term
     * rounded to pixels separately. At density 2 it is 80 px.
     */
    public final int getTotalPadding() {
        Context context = this.context;
        return AppUtils.dpToPx(context, 3) * 2 + (AppUtils.dpToPx(context, 3) * 2 + (AppUtils.dpToPx(context, 6) * 2 + AppUtils.dpToPx(context, 8) * 2));
    }

    /**
     * Order matters: labels are cleared, the activity may refresh its selectors from the session's
     * current chapter and position, then the window is dismissed and dropped. Popping
     * "ft-first-popup" with flag 1 (POP_BACK_STACK_INCLUSIVE) also removes every footnote dialog
     * stacked above it.
     */
    @Override
    public final void refresh() {
        verseTextViews.clear();
        if (this.pendingRefresh && !this.refreshDone && this.listener2 != null) {
            ReaderSession readerSession = this.viewState;
            if (readerSession != null) {
                BookDocument book2 = readerSession.currentChapter;
                Section section = readerSession.currentPosition;
                ((BaseReaderActivity2) this.listener2).updateSelectors(book2, section);
                ((BaseReaderActivity2) this.listener2).supportInvalidateOptionsMenu();
            }
        }
        this.pendingRefresh = false;
        PopupWindow popupWindow2 = popupWindow;
        if (popupWindow2 != null) {
            popupWindow2.dismiss();
            this.popupWindow = null;
        }
        FragmentManager fragmentManager2 = this.fragmentManager;
        if (fragmentManager2 != null) {
            fragmentManager2.popBackStack("ft-first-popup", 1);
        }
    }

    /**
     * Adds one row per annotation. In open mode each row is full width and buttonSize high,
     * showing an icon and a label. Otherwise each row is a 56 dp wide, icon-only column. Returns
     * the widest label text in pixels, or 0 when no labels were built.
     */
    public final int populateButtons (
            AnnotationList annotations,
            int buttonSize,
            LinearLayout container,
            boolean isOpen
    ) {
        CurrentSelection currentSelection = this.viewState.readerSettings.getCurrentFont();
        // With a right-to-left interface language, the label goes before the icon.
        boolean rabMode = currentSelection != null && currentSelection.direction.isRightToLeft();
        int textSize = 0;
        int size = annotations.size();
        int index = 0;
        while (index < size) {
            ImageInfo imageInfo = (ImageInfo) annotations.get(index);
            index++;
            LinearLayout row = new LinearLayout(this.context);
            if (isOpen) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonSize);
                params.setMargins(0, 0, 0, 0);
                row.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(AppUtils.dpToPx(this.context, 56), ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                row.setLayoutParams(params);
            }
            row.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(row);
            BitmapDrawable icon = imageInfo.icon;
            // The width field serves as the action id and the height field as the drawable
            // resource id. The id becomes the row's tag and the key into verseTextViews.
            int actionId = imageInfo.width;
            String text = imageInfo.text;
            ImageView iconImageView;
            // A bitmap icon is shown as it is. Otherwise the resource drawable is tinted dark gray
            // to match the labels.
            if (icon != null) {
                iconImageView = new ImageView(this.context);
                iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconImageView.setImageDrawable(imageInfo.icon);
            } else {
                int iconResId = imageInfo.height;
                iconImageView = new ImageView(this.context);
                iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Drawable drawable = ResourcesCompat.getDrawable(this.context.getResources(), iconResId, null);
                iconImageView.setImageDrawable(AppUtils.tintDrawable(drawable, Color.DKGRAY));
            }
            // Icons are padded 16 dp on the left, top and right but not at the bottom.
            iconImageView.setPadding(AppUtils.dpToPx(this.context, 16), AppUtils.dpToPx(this.context, 16),
                    AppUtils.dpToPx(this.context, 16), 0);
            if (isOpen) {
                TextView label = new TextView(this.context);
                label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                label.setText(text);
                label.setTextColor(Color.DKGRAY);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                this.verseTextViews.put(actionId, label);
                Paint paint = label.getPaint();
                // The label widths measured here feed the popup width computed by the callers.
                textSize = Math.max(textSize, (int) paint.measureText(text));
                if (rabMode) {
                    row.addView(label);
                    row.addView(iconImageView);
                } else {
                    row.addView(iconImageView);
                    row.addView(label);
                }
            } else {
                row.addView(iconImageView);
            }
            TypedValue typedValue = new TypedValue();
            // selectableItemBackground gives each row the theme's standard press feedback.
            this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            int resourceId = typedValue.resourceId;
            row.setBackgroundResource(resourceId);
            row.setTag(actionId);
            row.setOnClickListener(new PopupMenuClickListener(this, 1));
        }
        return textSize;
    }

    /**
     * Fits the popup to the section at this position of sectionList (its buttons' width and
     * height); a section that has no size yet leaves the popup as it is.
     */
    public final void selectSection(int index) {
        if (index >= 0 && index < sectionList.size()) {
            PlanTabHolder holder = (PlanTabHolder) sectionList.get(index);
            updateSize(holder.width, holder.height);
        }
    }

    /**
     * Creates one tab page: a scroll view with 6 dp margins holding a vertical container, padded 6
     * dp at the sides and 3 dp at top and bottom. These are the same dp terms summed into
     * horizontalPadding and getTotalPadding. The holder is appended to sectionList and its
     * position is recorded as its index.
     */
    public final PlanTabHolder addSection(ViewGroup tabs, String title) {
        Context context = this.context;
        ObservableScrollView scrollView = new ObservableScrollView(context);
        scrollView.scrollViewListener = null;
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = AppUtils.dpToPx(context, 6);
        scrollParams.setMargins(margin, margin, margin, margin);
        scrollView.setLayoutParams(scrollParams);
        // This object receives the page's scroll events.
        scrollView.setScrollViewListener(this);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(context, 3);
        int sidePadding = AppUtils.dpToPx(context, 3) + padding;
        container.setPadding(sidePadding, padding, sidePadding, padding);
        scrollView.addView(container);
        tabs.addView(scrollView);
        PlanTabHolder holder = new PlanTabHolder(title, scrollView, container);
        holder.index = this.sectionList.size();
        this.sectionList.add(holder);
        return holder;
    }

    /**
     * This needs both notRabMode and the "show-verse-selector" setting. A null book shows the
     * selector, an audio book needs a labelled overlay, and any other book needs a page with a
     * first verse.
     */
    public final boolean shouldShowVerseSelector(BookDocument book) {
        ReaderSettings settings = this.viewState.readerSettings;
        if (settings.notRabMode
                && settings.getSettings().getBoolean("show-verse-selector")) {
            if (book == null) {
                return true;
            }
            if (book.isAudio()) {
                // An audio book shows the selector only when one of its overlays has a non-blank
                // label. A null overlay list means no selector.
                ArrayList overlays = book.overlays;
                if (overlays != null) {
                    for (Object overlay : overlays) {
                        if (StringUtils.isNotBlank(((PlaybackState) overlay).label)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            // Other books show it as soon as any page reports a non-blank first verse.
            for (Object page : book.pages) {
                if (StringUtils.isNotBlank(((Section) page).firstVerse())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Styles the tab strip from the "ui.selector.tabs" rule and binds it to the pager over
     * sectionList. Without a tabs view, nothing is done and the pager gets no adapter.
     */
    public final void setupTabs() {
        TabLayout tabLayout = contentView.findViewById(R.id.tabs);
        if (tabLayout != null) {
            String tabsBgColor = getPreferences().getStyleValue("ui.selector.tabs", "background-color");
            if (StringUtils.isNotBlank(tabsBgColor)) {
                tabLayout.setBackgroundColor(Color.parseColor(tabsBgColor));
            }
            String tabsColor = getPreferences().getStyleValue("ui.selector.tabs", "color");
            if (StringUtils.isNotBlank(tabsColor)) {
                int tabTextColor = Color.parseColor(tabsColor);
                // The tab text color also becomes the indicator color, and unselected tabs are
                // drawn light gray.
                tabLayout.setSelectedTabIndicatorColor(tabTextColor);
                tabLayout.setTabTextColors(Color.LTGRAY, tabTextColor);
            }
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            Context context = this.context;
            tabLayout.setSelectedTabIndicatorHeight(AppUtils.dpToPx(context, 4));
            // Layout direction is read from the feature flags, with 0 (left-to-right) as the
            // default.
            int layoutDirection = getPreferences().featureFlags.getInt(0, "layout-direction");
            tabLayout.setLayoutDirection(layoutDirection);
            tabLayout.addOnTabSelectedListener(new TabSelectedListener(this));
            MultiPagerAdapter adapter = new MultiPagerAdapter(0);
            adapter.items = sectionList;
            viewPager.setAdapter(adapter);
            // An offscreen limit of 2 keeps the pages on either side of the current one alive, so
            // up to three section pages are kept without being recreated.
            viewPager.setOffscreenPageLimit(2);
            tabLayout.setupWithViewPager(viewPager);
            FontUtils fontUtils = FontUtils.INSTANCE;
            Typeface tabTypeface = fontUtils.typefaceForSelector(viewState, context, "ui.selector.tabs");
            // The tab views exist only after setupWithViewPager has created tabs from the adapter.
            // The strip is taken as the TabLayout's first child, and each tab's TextView gets the
            // selector font without forced capitals.
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            int tabCount = tabStrip.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
                int childCount = tabView.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View child = tabView.getChildAt(j);
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        FontUtils.applySelectorStyle(viewState, textView, "ui.selector.tabs", tabTypeface);
                        textView.setAllCaps(false);
                    }
                }
            }
        }
    }

    public final boolean isListMode() {
        // A blank or missing "book-select" setting, or "list" in any case, means list mode; any
        // other value does not.
        String bookSelectMode = getPreferences().getSettings().getString("book-select", "");
        return StringUtils.isBlank(bookSelectMode) || bookSelectMode.equalsIgnoreCase("list");
    }

    public final void showFootnote(ApiRequestBuilder dataStore, String content, BookModel entry) {
        // Shows a footnote dialog under the "popup" tag. An existing one is removed in the same
        // transaction. Only the first dialog's back stack entry is named "ft-first-popup", so one
        // inclusive pop in refresh removes the whole chain.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentByTag("popup");
        String backStackName = null;
        if (existingFragment != null) {
            transaction.remove(existingFragment);
        } else {
            backStackName = "ft-first-popup";
        }
        transaction.addToBackStack(backStackName);
        ReaderSettings readerSettings = viewState.readerSettings;
        // The dialog's background comes from the "body.footnote" style and must be a parseable
        // color.
        int bgColor = Color.parseColor(readerSettings.getStyleValue("body.footnote", "background-color"));
        PopupDialogFragment dialog = new PopupDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt("backgroundColor", bgColor);
        dialog.setArguments(args);
        dialog.dataStore = dataStore;
        dialog.entry = entry;
        dialog.show(transaction, "popup");
    }

    /**
     * Builds an open-mode menu. Width is 24 + 56 + 16 dp plus the widest label, and height is one
     * 56 dp row per item plus 16 dp. Example at density 1 with 3 items: 3×56 + 16 = 184 px.
     */
    public final void showPopupAtView(AnnotationList annotations, View parentView) {
        BaseActivity context = this.context;
        int buttonHeight = AppUtils.dpToPx(context, 56);
        verseTextViews.clear();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_layout, null);
        LinearLayout popupContainer = contentView.findViewById(R.id.popup_container);
        int maxTextWidth = populateButtons(annotations, buttonHeight, popupContainer, true);
        popupContainer.setBackgroundColor(getBackgroundColor());
        int padding = AppUtils.dpToPx(context, 8) * 2;
        int iconWidth = AppUtils.dpToPx(context, 56) + padding + maxTextWidth;
        int contentWidth = AppUtils.dpToPx(context, 24) + iconWidth;
        int contentHeight = (annotations.size() * buttonHeight) + padding;
        if (parentView != null) {
            // With an anchor, the height is capped at the screen height minus the anchor's height.
            // The popup is right-aligned and placed above the anchor's top, shifted by topOffset
            // when backEnabled, and lowered 8 dp. Example: anchor top 700, height 184, no offset
            // gives y = 524. Without an anchor, it is shown at the right edge.
            int height = Math.min(AppUtils.getAvailableHeight(context) - parentView.getHeight(), contentHeight);
            int offset = context.backEnabled ? topOffset : 0;
            int left = AppUtils.getAvailableWidth(context) - contentWidth;
            int top = parentView.getTop() - height + offset;
            showPopup(contentView, contentWidth, height, left,
                    Math.max(0, AppUtils.dpToPx(context, 8) + top));
            return;
        }
        showAt(contentView, contentWidth, contentHeight, Gravity.RIGHT);
    }

    /**
     * Open mode gives a vertical labelled list sized as in showPopupAtView. Otherwise a horizontal
     * icon strip is built, with a width of n×56 + 16 dp and a height of 56 + 16 dp, shown at x, y.
     */
    public final void showPopup(AnnotationList annotations, int x, int y, boolean isOpen) {
        Context context = this.context;
        int buttonHeight = AppUtils.dpToPx(context, 56);
        verseTextViews.clear();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_layout, null);
        LinearLayout popupContainer = contentView.findViewById(R.id.popup_container);
        if (!isOpen) {
            popupContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
        int maxTextWidth = populateButtons(annotations, buttonHeight, popupContainer, isOpen);
        popupContainer.setBackgroundColor(getBackgroundColor());
        int padding = AppUtils.dpToPx(context, 8) * 2;
        int contentWidth;
        int contentHeight;
        if (isOpen) {
            int iconWidth = AppUtils.dpToPx(context, 56) + padding + maxTextWidth;
            contentWidth = AppUtils.dpToPx(context, 24) + iconWidth;
            contentHeight = (annotations.size() * buttonHeight) + padding;
        } else {
            contentWidth = (annotations.size() * AppUtils.dpToPx(context, 56)) + padding;
            contentHeight = padding + buttonHeight;
        }
        showPopup(contentView, contentWidth, contentHeight, x, y);
    }

    /**
     * The text size shown on the popup's size slider (the activity sets it before the slider is
     * built).
     */
    public int textSize;
    /**
     * Height of the book buttons of the book grid or list, as the activity laid them out.
     */
    public int buttonHeight;
}
