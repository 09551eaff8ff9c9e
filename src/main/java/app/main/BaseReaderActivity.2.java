package app.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;
import java.util.ArrayList;

import base.AppActivity;
import app.ui4.FontUtils;
import browser.LinkListener;
import app.ui.WebActionHandler;
import app.reader.ChapterListener;
import app.css.CssRule;
import app.css.Declarations;
import app.css.StyleBuffer;
import app.captions.ResourceList;
import data.ThemeColors;
import dialogs.DialogListener;
import app.popup.PopupMenuClickListener;
import html.HtmlWriter;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader.AnnotationListener;
import panels.MenuListener;
import app.fonts.FeatureFlags;
import reader.AudioListener;
import app.reader.AudioPlayerFragment;
import app.reader.BackPressListener;
import app.reader.BookListener;
import reader.FontListener;
import app.reader.ImageAudioFragment;
import reader.LayoutChangeListener;
import reader.NavigationListener;
import app.plans.PlanListener;
import reader.PopupCallback;
import app.ui5.ReaderCallbacks;
import reader.SearchListener;
import reader.ShareListener;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.VerseListener;
import app.reader.popup.ChapterPopup;
import selector.SelectorListener;
import selector.SelectorPage;
import app.reader.popup.TouchListener;
import style.ReaderSettings;
import app.settings2.ViewerSettings;
import app.arcade.GameTask;
import app.network.AppUtils;
import app.util3.StringUtils;
import app.util3.Translator;
import app.ui5.BackgroundTrackingTextView;
import app.reader.ColorListener;
import app.reader.ToolbarListener;

public abstract class BaseReaderActivity extends BaseActivity implements BackPressListener, ToolbarListener,
        ViewPager.OnPageChangeListener, ThemeListener, TextSizeListener, MenuListener, LinkListener,
        BookListener, ReaderCallbacks, PopupCallback, NavigationListener, AnnotationListener, ChapterListener,
        NavigationView.OnNavigationItemSelectedListener, VerseListener, ColorListener, SelectorListener,
        PlanListener, AudioListener, FontListener, SearchListener, ShareListener, DialogListener {
    public View contentView;
    public TextView subtitleView;

    /**
     * Stops any audio, resets the shared ChapterPopup, builds the book selector (as HTML or as
     * native buttons) and shows it.
     */
    public final void populateBookSelector() {
        AudioPlayerFragment audioFragment = getBookViewer();
        if (audioFragment != null) {
            audioFragment.pausePlayback();
        }
        // A fragment tagged "Radio" is cast to ImageAudioFragment, so any other fragment type
        // under that tag throws ClassCastException.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Radio");
        ImageAudioFragment imageAudioFragment;
        if (fragment != null) {
            imageAudioFragment = (ImageAudioFragment) fragment;
        } else {
            imageAudioFragment = null;
        }
        if (imageAudioFragment != null) {
            imageAudioFragment.stopPlayback();
        }
        ChapterPopup popup = getTextConfigHelper();
        AppActivity activity = popup.activity;
        ReaderSession session = popup.viewState;
        AppActivity hostActivity = popup.activity;
        // Clears all section and pager state left from a previously shown selector before new
        // sections are added.
        popup.sectionList.clear();
        popup.bookSection = null;
        popup.chapterSection = null;
        popup.verseSection = null;
        popup.viewPager = null;
        popup.currentBook = null;
        popup.lastPosition = 0;
        popup.refreshDone = false;
        popup.pendingRefresh = true;
        // The selectorOption feature flag chooses the HTML/web-view renderer. That branch returns
        // early and never builds the native button views below.
        boolean useWebView = ((FeatureFlags) ((AppApplication) hostActivity.getApplicationContext()).appState.configuration.selectorOption.value).enabled;
        Translator translator = Translator.INSTANCE;
        if (useWebView) {
            // The book list is rendered as an HTML page inside a web view
            View view = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.grid_list, null);
            if (popup.webView != null) {
                popup.webView = null;
            }
            ViewGroup container = (LinearLayout) view.findViewById(R.id.footerContainer);
            container.removeAllViews();
            // Color.parseColor throws IllegalArgumentException if the footnote background value is
            // not a parseable color.
            int parseColor = Color.parseColor(session.readerSettings.getStyleValue("body.footnote", "background-color"));
            popup.webView = AppApplication.createWebView(activity, parseColor);
            // Width MATCH_PARENT; height 0 with weight 2, so the height comes from the weight
            // inside the container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 2.0F);
            popup.webView.setLayoutParams(params);
            container.addView(popup.webView, 0);
            popup.webView.prepare();
            popup.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebActionHandler actionHandler = new WebActionHandler(10, popup);
            popup.webView.setActionHandler(actionHandler);
            HtmlWriter htmlWriter = new HtmlWriter(session);
            int targetWidth = popup.isListMode() ? 250 : 400;
            // Target width is 250 dp for a list or 400 dp for a grid, limited to the available
            // width minus 20.
            int available = Math.min(AppUtils.getAvailableWidth(hostActivity) - 20, AppUtils.dpToPx(hostActivity, targetWidth));
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts the pixel width to dp for the HTML. For example, 1000 px at density 2.5
            // gives (999.5 / 2.5) = 399.8, truncated to 399. A non-positive density yields 0.
            int widthDp = density > 0.0F ? (int) ((available - 0.5F) / density) : 0;
            BookModel model = session.getBookModel();
            htmlWriter.contentWidth = widthDp;
            ReaderSession readerSession = htmlWriter.session;
            ReaderSettings settings = readerSession.readerSettings;
            settings.getPresetName();
            readerSession.prepareStyles();
            htmlWriter.startDocument();
            htmlWriter.startHead();
            htmlWriter.writeMeta();
            htmlWriter.writeBaseStyles();
            htmlWriter.startStyle();
            ThemeColors themeColors = settings.themeColors;
            String presetName = settings.getPresetName();
            htmlWriter.writeFonts(settings.speechSettings, "", htmlWriter.buffer);
            boolean listMode = htmlWriter.listMode;
            String styleName = listMode ? "ui.button.book-list" : "ui.button.book-grid";
            CssRule buttonRule = readerSession.readerSettings.mergeStyles(styleName, model, null);
            StyleBuffer groupStyle = settings.mergeStyles("ui.text.book-group-title", model, null);
            ViewerSettings defaultStyle = model.defaultStyle;
            if (listMode) {
                buttonRule.setDeclaration("text-align", defaultStyle.isRightToLeft() ? "right" : "left");
            } else {
                buttonRule.setDeclaration("text-align", "center");
            }
            // The button height is read before the declaration is removed. It is applied to the
            // table row instead of to each cell.
            int buttonHeight = HtmlWriter.readPageLimit(buttonRule, "height");
            buttonRule.removeDeclaration("height");
            HtmlWriter.readPageLimit(buttonRule, "width");
            String widthStyle = listMode ? "width: 100%; " : "";
            buttonRule.removeDeclaration("width");
            int padding;
            if (listMode) {
                padding = 6;
            } else {
                padding = 3;
            }
            // Padding is 6 px in list mode and 3 px in grid mode, applied to both the buttons and
            // the group titles.
            buttonRule.setDeclaration("padding", Integer.toString(padding) + "px");
            groupStyle.setDeclaration("padding", Integer.toString(padding) + "px");
            String bgColor = themeColors.lookupColor("PopupBackgroundColor", settings.getPresetName());
            htmlWriter.writeLine("body { background-color: " + bgColor + "; }");
            // The CSS has no "sp" unit, so rendered sizes are rewritten as px.
            htmlWriter.writeLine("div.book-group { " + ((Declarations) groupStyle.declarations).render(themeColors, presetName, 1).replace("sp", "px") + "}");
            htmlWriter.writeLine("table { width: 100%; border-collapse: collapse; table-layout: fixed; }");
            // Borders use the popup background color, so the 4 px borders show as gaps between
            // cells.
            htmlWriter.writeLine(androidx.concurrent.futures.a_2.l("table, th, td { border: ", Integer.toString(4), "px solid ", bgColor,
                    "; }"));
            htmlWriter.writeLine("tr.book-row { height: " + Integer.toString(buttonHeight) + "px; }");
            htmlWriter.writeLine(androidx.concurrent.futures.a_2.l("td.book-item { ", widthStyle,
                    "vertical-align: middle; white-space: nowrap; text-overflow: ellipsis; ",
                    ((Declarations) buttonRule.declarations).render(themeColors, presetName, 1).replace("sp", "px"), "}"));
            htmlWriter.writeLine("td.book-item a { display: block; width: 100%; text-decoration: none; color: inherit; background-color: inherit; }");
            htmlWriter.writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            htmlWriter.endStyle();
            htmlWriter.endHead();
            htmlWriter.writeLine("<body>");
            String presetName2 = settings.getPresetName();
            boolean rtl = defaultStyle.isRightToLeft();
            String styleName2 = listMode ? "ui.button.book-list" : "ui.button.book-grid";
            CssRule buttonRule2 = readerSession.readerSettings.mergeStyles(styleName2, model, null);
            int cellWidth;
            int columns;
            int cellHeight;
            if (listMode) {
                cellWidth = htmlWriter.contentWidth - 20;
                cellHeight = HtmlWriter.readPageLimit(buttonRule2, "height");
                columns = 1;
            } else {
                int itemWidth = HtmlWriter.readPageLimit(buttonRule2, "width");
                cellHeight = HtmlWriter.readPageLimit(buttonRule2, "height");
                cellWidth = itemWidth + 4;
                // Worked example: contentWidth 399 and itemWidth 60 give a cellWidth of 64 (4
                // added for the border), so (399 - 20) / 64 = 5 columns. The division is already
                // integer, so Math.floor changes nothing.
                columns = (int) Math.floor((htmlWriter.contentWidth - 20) / cellWidth);
            }
            int titleHeight = HtmlWriter.readPageLimit(settings.mergeStyles("ui.text.book-group-title", model, null), "height");
            // Worked example: 5 columns of 64 give 5 * 64 + 20 = 340. The height estimate starts
            // at 48 and grows per title and per row.
            htmlWriter.totalWidth = cellWidth * columns + 20;
            htmlWriter.totalHeight = 48;
            ArrayList books = model.books;
            int size = books.size();
            String prevGroup = "";
            String rowHtml = "";
            int inTable = 0;
            int inRow = 0;
            int cellsInRow = 0;
            // Counts every book, including skipped glossaries, so the "B-n" link index is always
            // the book's position in model.books and not its position among the rendered cells.
            int bookIndex = 0;
            int item = 0;
            while (item < size) {
                Object o = books.get(item);
                item++;
                BookDocument book = (BookDocument) o;
                boolean include;
                if (book.isGlossary()) {
                    include = htmlWriter.showGlossary;
                } else {
                    include = true;
                }
                if (include) {
                    if (htmlWriter.showGroups) {
                        boolean groupChanged;
                        // A group change is either a non-blank group that differs from the
                        // previous one, or a blank group following a non-blank one. Consecutive
                        // blank groups stay in the same table with no title.
                        if (StringUtils.isNotBlank(book.group) && !prevGroup.equals(book.group)) {
                            groupChanged = true;
                        } else if (!StringUtils.isNotBlank(book.group) && StringUtils.isNotBlank(prevGroup)) {
                            groupChanged = true;
                        } else {
                            groupChanged = false;
                        }
                        if (groupChanged) {
                            if (inTable != 0) {
                                if (inRow != 0) {
                                    // Pads the open row with empty cells so every row has exactly
                                    // "columns" cells before the table closes. The table uses
                                    // fixed layout, so cell widths come from the column count.
                                    for (; cellsInRow < columns; cellsInRow++) {
                                        rowHtml = HtmlWriter.concatOrdered(rowHtml, "<td></td>", rtl);
                                    }
                                    htmlWriter.writeLine(rowHtml);
                                    htmlWriter.writeLine("</tr>");
                                    inRow = 0;
                                }
                                htmlWriter.writeLine("</table>");
                                inTable = 0;
                            }
                            prevGroup = book.group;
                            String groupTitle = BookDocument.bookGroupName(prevGroup);
                            String groupLabel;
                            if (StringUtils.isNotBlank(groupTitle)) {
                                groupLabel = translator.translate(groupTitle);
                            } else {
                                groupLabel = "";
                            }
                            htmlWriter.writeLine(htmlWriter.renderBlock("book-group", null, groupLabel));
                            htmlWriter.totalHeight += titleHeight;
                        }
                    }
                    if (inTable == 0) {
                        htmlWriter.writeLine("<table>");
                        inTable = 1;
                        inRow = 0;
                    }
                    if (inRow == 0) {
                        htmlWriter.writeLine("<tr class='book-row'>");
                        // Each row adds its height plus the 4 px border to the height estimate.
                        htmlWriter.totalHeight = cellHeight + 4 + htmlWriter.totalHeight;
                        rowHtml = "";
                        cellsInRow = 0;
                        inRow = 1;
                    }
                    String label;
                    if (listMode) {
                        label = book.name;
                        if (StringUtils.isBlank(label)) {
                            label = book.code;
                        }
                    } else {
                        label = book.separator;
                        if (StringUtils.isBlank(label)) {
                            label = book.code;
                        }
                    }
                    String cellStyle = androidx.concurrent.futures.a_2.k("direction: ", model.getStyle(book).isRightToLeft() ? "rtl" : "ltr", "; ");
                    if (!listMode && StringUtils.isNotBlank(book.heading)) {
                        cellStyle = cellStyle + "background-color: " + settings.bookColors.lookupColor(book.heading, presetName2) + "; ";
                    }
                    rowHtml = HtmlWriter.concatOrdered(rowHtml,
                            androidx.concurrent.futures.a_2.l("<td class='book-item'",
                            StringUtils.isNotBlank(cellStyle) ? androidx.concurrent.futures.a_2.k(" style='", cellStyle, "'") : "", ">",
                            androidx.concurrent.futures.a_2.l("<a href=\"B-", Integer.toString(bookIndex), "\">", label, "</a>"),
                            "</td>"), rtl);
                    // A row is written as soon as it holds "columns" cells. A partly filled last
                    // row is padded and closed after the loop.
                    if (++cellsInRow == columns) {
                        htmlWriter.writeLine(rowHtml);
                        htmlWriter.writeLine("</tr>");
                        inRow = 0;
                    }
                }
                bookIndex++;
            }
            if (inTable != 0) {
                if (inRow != 0) {
                    for (; cellsInRow < columns; cellsInRow++) {
                        rowHtml = HtmlWriter.concatOrdered(rowHtml, "<td></td>", rtl);
                    }
                    htmlWriter.writeLine(rowHtml);
                    htmlWriter.writeLine("</tr>");
                }
                htmlWriter.writeLine("</table>");
            }
            htmlWriter.endBody();
            htmlWriter.endDocument();
            String html = htmlWriter.buffer.toString();
            popup.webView.loadHtml(html);
            // Gravity 5 (RIGHT) when the layout-direction preference is 1, otherwise 3 (LEFT).
            int gravity = (popup.getPreferences().properties.getInt(0, "layout-direction") == 1 ? 1 : 0) != 0 ? 5 : 3;
            // totalWidth and totalHeight are in dp and are converted to pixels for the popup.
            popup.showAt(view, AppUtils.dpToPx(activity, htmlWriter.totalWidth), AppUtils.dpToPx(activity, htmlWriter.totalHeight), gravity);
            return;
        }
        Context context = activity;
        boolean listMode = popup.isListMode();
        popup.selectedIndex = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // With this setting the books, chapters and optionally verses are pager tabs. Otherwise
        // only the book grid is shown.
        if (popup.getPreferences().getSettings().getBoolean("show-chapter-selector-after-book")) {
            popup.contentView = inflater.inflate(R.layout.pager_list, null);
            popup.viewPager = (ViewPager) popup.contentView.findViewById(R.id.foo_pager);
            popup.bookSection = popup.addSection(popup.viewPager, "Selector_Book");
            popup.chapterSection = popup.addSection(popup.viewPager, "Selector_Chapter");
            if (popup.shouldShowVerseSelector(null)) {
                popup.verseSection = popup.addSection(popup.viewPager, "Selector_Verse");
            }
            popup.setupTabs();
        } else {
            popup.contentView = inflater.inflate(R.layout.grid_list, null);
            popup.bookSection = popup.addSection((ViewGroup) popup.contentView.findViewById(R.id.footerContainer), "Selector_Book");
        }
        BookDocument currentChapter = session.currentChapter;
        ReaderSettings settings = session.readerSettings;
        BookModel model = session.getBookModel();
        // margin is applied on every side of each cell, so a cell's stride is its width plus 2 *
        // margin.
        int margin = AppUtils.dpToPx(context, 2);
        int gap = AppUtils.dpToPx(context, 3);
        LinearLayout container = popup.bookSection.container;
        int targetWidth = popup.isListMode() ? 250 : 400;
        int available = Math.min(AppUtils.getAvailableWidth(hostActivity) - 20, AppUtils.dpToPx(hostActivity, targetWidth));
        int totalPadding = popup.getTotalPadding();
        String styleName = listMode ? "ui.button.book-list" : "ui.button.book-grid";
        CssRule buttonRule = settings.mergeStyles(styleName, model, null);
        ViewerSettings style = model.defaultStyle;
        ResourceList bookList = model.books;
        int cellWidth;
        int cellStride;
        int columns;
        int cellHeight;
        int cellPadding;
        if (listMode) {
            cellHeight = popup.readDimension(buttonRule, "height", 50);
            cellPadding = AppUtils.dpToPx(context, 3) * 2;
            cellStride = available - totalPadding;
            cellWidth = cellStride - margin * 2;
            columns = 1;
        } else {
            cellHeight = popup.readDimension(buttonRule, "height", 50);
            cellWidth = popup.readDimension(buttonRule, "width", 50);
            cellPadding = AppUtils.dpToPx(context, 3);
            cellStride = margin * 2 + cellWidth;
            // Worked example: available 1000, totalPadding 40, cellWidth 150 and margin 5 give a
            // stride of 160, so 960 / 160 = 6 columns. Integer division already floors the result.
            columns = (int) Math.floor((available - totalPadding) / cellStride);
        }
        popup.buttonHeight = cellHeight;
        // Leaves 9 dp of the cell width for the button's inner spacing when ellipsizing.
        int textWidth = cellWidth - AppUtils.dpToPx(context, 9);
        int gapDouble = gap * 2;
        // Starts below totalPadding by two gaps. Titles and rows then add their heights plus
        // margins, so contentHeight minus totalPadding plus 2 * gap is the height of everything
        // placed so far.
        int contentHeight = totalPadding - gapDouble;
        int contentWidth = cellStride * columns + totalPadding;
        CssRule titleRule = settings.mergeStyles("ui.text.book-group-title", model, null);
        int titleHeight = popup.readDimension(titleRule, "height", 30);
        popup.layoutHandled = false;
        popup.pendingFlag = settings.settingsMap.getBoolean("book-show-glossary");
        String presetName = settings.getPresetName();
        session.prepareStyles();
        // Falls back to white (-1) when the background cannot be parsed, and to black (0xFF000000)
        // for the text color.
        int background = AppUtils.parseColorOrDefault(-1, settings.getStyleProperty(buttonRule, "background-color"));
        int textColor = AppUtils.parseColorOrDefault(-16777216, settings.getStyleProperty(buttonRule, "color"));
        Typeface typeface = FontUtils.INSTANCE.createTypeface(context, session, buttonRule);
        int fontSize = buttonRule.getIntValue("font-size");
        int typefaceStyle = FontUtils.parseFontWeight(buttonRule);
        boolean showTitles = settings.settingsMap.getBoolean("book-group-titles");
        int size = bookList.size();
        int rtl = style.isRightToLeft() ? 1 : 0;
        int currentBackground = background;
        String lastGroup = "";
        String lastHeading = "";
        int cellsInRow = 0;
        ViewGroup currentRow = null;
        View lastButton = null;
        int titleAdded = 0;
        int rowOffset = 0;
        for (int i = 0; i < size; i++) {
            BookDocument book = (BookDocument) bookList.get(i);
            boolean isPlanNotes = book.isPlanNotes();
            // Plan notes are never listed. Glossaries are listed only when "book-show-glossary" is
            // set.
            boolean visible = !isPlanNotes;
            if (!isPlanNotes && book.isGlossary()) {
                visible = popup.pendingFlag;
            }
            if (visible) {
                // This override is only evaluated for books that are already visible, so it can
                // hide a book but never reveal a plan-notes book or a hidden glossary. The
                // computed visibility is passed as the fallback.
                visible = StringUtils.toBooleanOr(book.getVersionInfo().getString("show-in-book-selector", ""), visible);
            }
            if (visible) {
                // book.group and book.heading must be non-null here, because equals is called on
                // them.
                if (showTitles && !book.group.equals(lastGroup)) {
                    lastGroup = book.group;
                    String groupName = translator.translate(BookDocument.bookGroupName(lastGroup));
                    LinearLayout wrapper = new LinearLayout(context);
                    wrapper.setOrientation(0);
                    container.addView(wrapper);
                    TextView titleView = new TextView(context);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, titleHeight);
                    params.setMargins(margin, margin, margin, margin);
                    titleView.setLayoutParams(params);
                    FontUtils.INSTANCE.applyTypeface(popup.settings, titleView, titleRule, hostActivity);
                    // 21 and 19 are CENTER_VERTICAL combined with RIGHT or LEFT.
                    titleView.setGravity(style.isRightToLeft() ? 21 : 19);
                    if (rtl != 0) {
                        groupName = androidx.concurrent.futures.a_2.j(" ", groupName);
                    }
                    titleView.setText(groupName);
                    wrapper.addView(titleView);
                    contentHeight = margin * 2 + titleHeight + contentHeight;
                    // Clearing the row forces the next visible book onto a new row below the
                    // title.
                    currentRow = null;
                    titleAdded = 1;
                }
                // In grid mode the background changes only when the heading changes. A blank
                // heading falls back to the button background, and an unparseable book color also
                // falls back to it.
                if (!book.heading.equals(lastHeading) && !listMode) {
                    lastHeading = book.heading;
                    if (StringUtils.isBlank(lastHeading)) {
                        currentBackground = background;
                    } else {
                        currentBackground = AppUtils.parseColorOrDefault(background, settings.bookColors.lookupColor(book.heading, presetName));
                    }
                }
                // Starts a new row when there is none yet, when the last one is full, or after a
                // group title has reset currentRow. RTL rows are RelativeLayouts so that buttons
                // can be chained from the right edge.
                if (currentRow == null || cellsInRow == columns) {
                    if (rtl == 0) {
                        LinearLayout row = new LinearLayout(context);
                        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        row.setOrientation(0);
                        currentRow = row;
                    } else {
                        currentRow = new RelativeLayout(context);
                        currentRow.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
                    }
                    container.addView(currentRow);
                    // Scroll offset of this row, excluding a group title placed just above it
                    rowOffset = contentHeight - totalPadding + gapDouble;
                    if (titleAdded != 0) {
                        rowOffset -= margin * 2 + titleHeight;
                    }
                    contentHeight = margin * 2 + cellHeight + contentHeight;
                    cellsInRow = 0;
                    lastButton = null;
                    titleAdded = 0;
                }
                // Records the offset of the row holding the current chapter's book. It is used at
                // the end to scroll the list to that row.
                if (book == currentChapter) {
                    popup.selectedIndex = rowOffset;
                }
                int cellWidthUsed;
                // In list mode with a chapter section the width is -1 (MATCH_PARENT). Otherwise
                // the computed cell width is used.
                if (!listMode || popup.chapterSection == null) {
                    cellWidthUsed = cellWidth;
                } else {
                    cellWidthUsed = -1;
                }
                BackgroundTrackingTextView button = popup.createButton(cellWidthUsed, cellHeight, margin, cellPadding, rtl);
                // Ids offset by 100 stay unique per book for the LEFT_OF rules. The tag carries
                // the book's index in model.books as a string.
                button.setId(i + 100);
                button.setTag(Integer.toString(i));
                button.setBackgroundColor(currentBackground);
                button.setTextColor(textColor);
                button.setTypeface(typeface, typefaceStyle);
                // Unit 2 is sp.
                button.setTextSize(2, fontSize);
                String buttonText;
                if (listMode) {
                    button.setGravity(style.isRightToLeft() ? 21 : 19);
                    buttonText = book.name;
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.code;
                    }
                    if (style.isRightToLeft()) {
                        buttonText = androidx.concurrent.futures.a_2.j(" ", buttonText);
                    }
                    button.setText(buttonText);
                } else {
                    // The grid label falls back from separator to name to code. The HTML grid
                    // falls back from separator straight to code.
                    buttonText = book.separator;
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.name;
                    }
                    if (StringUtils.isBlank(buttonText)) {
                        buttonText = book.code;
                    }
                    button.setText(buttonText);
                    if (rtl != 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        if (lastButton == null) {
                            // The first button in an RTL row aligns to the parent's right edge
                            // (ALIGN_PARENT_RIGHT). Each later one is placed left of the previous
                            // button (LEFT_OF), which relies on the unique ids set above.
                            layoutParams.addRule(11);
                        } else {
                            layoutParams.addRule(0, lastButton.getId());
                        }
                    }
                }
                if (!listMode) {
                    AppUtils.ellipsizeText(button, textWidth, false);
                    button.setOnTouchListener(new TouchListener(popup, 1));
                }
                button.setOnClickListener(new PopupMenuClickListener(popup, 2));
                currentRow.addView(button);
                popup.bookSection.items.add(button);
                lastButton = button;
                cellsInRow++;
            }
        }
        View selectorView = container;
        // With a pager, 48 dp is added to the height on top of the content rows.
        int totalHeight = popup.viewPager != null ? AppUtils.dpToPx(hostActivity, 48) + contentHeight : contentHeight;
        SelectorPage bookPage = popup.bookSection;
        // These two fields carry the section's pixel width and total height. They are read back
        // for the popup size below.
        bookPage.scrollX = contentWidth;
        bookPage.index = totalHeight;
        selectorView.setBackgroundColor(popup.getBackgroundColor());
        selectorView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(1, popup));
        if (popup.chapterSection != null) {
            popup.buildChapterButtons(currentChapter);
        }
        if (popup.verseSection != null) {
            Section section = session.resolveCurrentPosition();
            if (section == null) {
                section = currentChapter.getDefaultSection();
            }
            popup.lastPosition = section != null ? section.level : 0;
            popup.buildVerseButtons(currentChapter, section);
        }
        // The width starts from the book grid and widens to the chapter section's width, capped at
        // 97% of the available width.
        int width = popup.bookSection.scrollX;
        if (popup.chapterSection != null) {
            int minWidth = Math.min((int) (AppUtils.getAvailableWidth(hostActivity) * 0.97), popup.chapterSection.scrollX);
            if (minWidth > width) {
                width = minWidth;
            }
        }
        int defaultGravity;
        if (listMode) {
            int availableWidth = width - popup.getTotalPadding();
            defaultGravity = 3;
            // Re-ellipsizes list buttons to the final popup width, less 3 dp padding and 2 dp
            // margin on each side and a further 6 dp.
            int textAvail = availableWidth - AppUtils.dpToPx(context, 3) * 2 - AppUtils.dpToPx(context, 2) * 2 - AppUtils.dpToPx(context, 6);
            ArrayList items = popup.bookSection.items;
            int itemCount = items.size();
            int index = 0;
            while (index < itemCount) {
                Object next = items.get(index);
                index++;
                AppUtils.ellipsizeText((BackgroundTrackingTextView) next, textAvail, true);
            }
        } else {
            defaultGravity = 3;
        }
        int gravity = (popup.getPreferences().properties.getInt(0, "layout-direction") == 1 ? 1 : 0) != 0 ? 5 : defaultGravity;
        popup.showAt(popup.contentView, width, popup.bookSection.index, gravity);
        // An offset of 0 means the current book is in the first row, so no scroll task is posted.
        // Otherwise the task runs on the main thread 100 ms after showAt.
        if (popup.selectedIndex > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new GameTask(5, popup), 100L);
        }
    }

    /**
     * Does nothing when there is no current chapter. With a verse selector, chapters and verses
     * are pager tabs; otherwise only the chapter grid is shown.
     */
    public final void populateChapterSelector() {
        if (getState().currentChapter != null) {
            ChapterPopup popup = getTextConfigHelper();
            int layoutDirection = getLayoutDirection();
            ArrayList sections = popup.sectionList;
            AppActivity activity = popup.activity;
            sections.clear();
            popup.bookSection = null;
            popup.chapterSection = null;
            popup.verseSection = null;
            popup.viewPager = null;
            popup.currentBook = null;
            popup.lastPosition = 0;
            popup.refreshDone = false;
            popup.pendingRefresh = true;
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
            ReaderSession session = popup.viewState;
            if (popup.shouldShowVerseSelector(session.currentChapter)) {
                popup.contentView = inflater.inflate(R.layout.pager_list, null);
                popup.viewPager = (ViewPager) popup.contentView.findViewById(R.id.foo_pager);
                popup.chapterSection = popup.addSection(popup.viewPager, "Selector_Chapter");
                popup.verseSection = popup.addSection(popup.viewPager, "Selector_Verse");
                popup.setupTabs();
            } else {
                popup.contentView = inflater.inflate(R.layout.grid_list, null);
                popup.chapterSection = popup.addSection((ViewGroup) popup.contentView.findViewById(R.id.footerContainer),
                        "Selector_Chapter");
            }
            BookDocument book = session.currentChapter;
            Section section = session.resolveCurrentPosition();
            if (section == null) {
                section = book.getDefaultSection();
            }
            // The verse position falls back to the book's default section, and to 0 when there is
            // none.
            popup.lastPosition = section != null ? section.level : 0;
            popup.buildChapterButtons(book);
            if (popup.verseSection != null) {
                popup.buildVerseButtons(book, section);
            }
            // The popup width is the chapter grid's width, capped at 97% of the available width.
            int width = Math.min((int) (AppUtils.getAvailableWidth(activity) * 0.97), popup.chapterSection.scrollX);
            int gravity = layoutDirection == 1 ? 5 : 3;
            popup.showAt(popup.contentView, width, popup.chapterSection.index, gravity);
        }
    }

    /**
     * A null book is ignored. The book is selected in the current model, then the book with the
     * same code is selected in every model that has one. This includes the current model, which
     * can receive a second selectPage call.
     */
    public final void setSelectedBook(BookDocument book) {
        if (book != null) {
            getController().selectPage(getState().getBookModel(), book);
            String code = book.code;
            ArrayList models = (ArrayList) getState().getBookModels();
            int size = models.size();
            int i = 0;
            while (i < size) {
                Object next = models.get(i);
                i++;
                BookModel model = (BookModel) next;
                BookDocument match = model.books.findNamed(code);
                if (match != null) {
                    getController().selectPage(model, match);
                }
            }
        }
    }
}
