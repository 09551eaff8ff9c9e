package app.main;

import app.ui.BaseFragment;
import app.reader.ThemeListener;
import app.reader.AudioPlayerFragment;
import app.reader.VerseListener;
import app.reader.TextSizeListener;
import app.reader.ChapterListener;
import app.reader.AnnotationListener;
import app.reader.ColorListener;
import app.reader.ChapterFragment;
import app.reader.BackPressListener;
import app.reader.ToolbarListener;
import app.reader.LayoutListener;
import app.reader.NavigationListener;
import app.reader.FragmentDestroyedListener;
import app.reader.BackListener;
import app.reader.BookListener;
import app.reader.popup.PopupListener;
import app.media2.AudioSettingsMenuListener;
import app.ui3.MenuListener;
import app.books.export.ExportListener;
import app.plans.PlanListener;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.network.AppUtils;
import app.util3.StringUtils;
import app.util3.Clock;
import app.css.StyleBuffer;
import app.css.Declarations;
import app.html.HtmlBuilder;
import app.reader2.ReaderSession;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.Section;
import app.ui4.FontUtils;
import app.reader.popup.ChapterPopup;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.renvaren.app.android.common.components.CustomisedWebView;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder,
        ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, BackPressListener,
        ToolbarListener, ThemeListener, TextSizeListener, MenuListener, ExportListener, NavigationView.OnNavigationItemSelectedListener,
        BookListener, ReaderCallbacks, PopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener,
        ColorListener, PlanListener {
    public View contentView;
    public TextView titleView;
    public TextView subtitleView;
    public boolean hasStarted = false;
    public CustomisedWebView webView;
    public TextView actionTextView;
    
    public ChapterPopup activeSearch = null;
    // Width taken up by the book and chapter selectors in the toolbar
    public int currentMenuIndex = 0;
    
    public final void updateSelectors(BookDocument ruleset, Section page) {
        // The title is hidden on both the TextView and the WebView paths.
        titleView.setVisibility(View.GONE);
        int actionButtonsWidth = 0;
        int bookSelectorWidth = 0;
        
        if (subtitleView != null) {
            if (actionTextView != null) {
                String ch = getChapterLabel(ruleset, page);
                if (StringUtils.isNotBlank(ch)) {
                    actionTextView.setText(ch);
                    actionTextView.setVisibility(View.VISIBLE);
                    actionTextView.setTextColor(getTextColor());
                    
                    boolean isEnabled = isFeatureEnabled("show-chapter-selector");
                    styleSelectorView(actionTextView, isEnabled);
                    actionButtonsWidth = getActionTextWidth();
                } else if (actionTextView != null) {
                    actionTextView.setVisibility(View.GONE);
                }
            }
        
            if (ruleset != null && subtitleView != null) {
                String bookName = ruleset.displayName;
                if (StringUtils.isBlank(bookName)) bookName = ruleset.id;
                FontUtils.INSTANCE.applyTypeface(getState(), subtitleView,
                    getState().settings2.mergeStyles("ui.selector.book", getState().getFirstPanelBook(), ruleset), this);
                String bookSelectMode = getState().settings2.getSettings().getValue("book-select", "");
                // A missing value, or anything except "none", leaves the book selector enabled.
                boolean isEnabled = (bookSelectMode == null || !bookSelectMode.equals("none"));
                int bookCount = getState().getFirstPanelBook().sections.size();
                
                // Count the books that may be shown in the book selector
                ReaderSession session = getState();
                BookModel firstBook = getState().getFirstPanelBook();
                boolean showGlossary = session.settings2.features.isSettingEnabled("book-show-glossary");
                int visibleBooks = 0;
                for (BookDocument book : firstBook.sections) {
                    // Glossary books are shown by default only when book-show-glossary is enabled.
                    // A book's own show-in-book-selector property decides, with showByDefault as
                    // the fallback.
                    boolean showByDefault = book.isGlossary() ? showGlossary : true;
                    if (StringUtils.parseBoolean(book.getProperties().getValue("show-in-book-selector", ""), showByDefault)) {
                        visibleBooks++;
                    }
                }
                
                // bookCount counts every section, hidden ones included. The selector is enabled
                // only with more than one section, at least one visible book, a book-select mode
                // other than "none", and a book that is not plan notes.
                isEnabled = isEnabled && bookCount > 1 && visibleBooks > 0 && !ruleset.isPlanNotes();
                int desiredWidth = measureTextWidth(bookName, isEnabled);
                boolean isFullScreen = hasNavigationBar();
                int numside = 60;
                int numbut = 56;
                int sideWidth = AppUtils.dpToPx(this, numside);
                int buttonWidth = AppUtils.dpToPx(this, numbut);
                int chapterWidth = getActionTextWidth();
                // Space left for the book name: available width minus a 60dp side margin, the
                // chapter selector, and a 56dp button only when hasNavigationBar() is true. For
                // example, 1080px at 3x density with a 150px chapter label gives 1080 - 180 - 150
                // - 168 = 582px.
                int maxWidth = AppUtils.getAvailableWidth(this) - sideWidth -
                        chapterWidth - (isFullScreen ? buttonWidth : 0);
                
                // First stage
                if (desiredWidth > maxWidth) {
                    // First fallback when the name overflows: the book's separator replaces it,
                    // but only if the separator is not blank; otherwise the name is kept and
                    // measured again.
                    if (StringUtils.isNotBlank(ruleset.separator)) bookName = ruleset.separator;
                    desiredWidth = measureTextWidth(bookName, isEnabled);
                }
                
                // Second stage
                if (desiredWidth > maxWidth) {
                    // Drops one character per pass and measures the result with "..." appended, so
                    // the final width matches the text shown. The loop stops once it fits or the
                    // name is blank. "..." is then appended regardless, so a name cut to nothing
                    // still shows "..." even if wider than maxWidth.
                    while(desiredWidth > maxWidth && StringUtils.isNotBlank(bookName)) {
                        bookName = StringUtils.truncate(bookName.length() - 1, bookName);
                        desiredWidth = measureTextWidth(bookName + "...", isEnabled);
                    }
                    
                    bookName = bookName + "...";
                }
                
                subtitleView.setText(bookName);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setTextColor(getTextColor());
                bookSelectorWidth = desiredWidth;
                styleSelectorView(subtitleView, isEnabled);
            }
            
            // The book and chapter selector widths are recorded, and the early return skips both
            // the WebView path and the fallback width below.
            currentMenuIndex = actionButtonsWidth + bookSelectorWidth;
            return;
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            ReaderSession session = getState();
            HtmlBuilder settings = new HtmlBuilder(session);
            String chapterNum = getChapterLabel(ruleset, page);
            BookModel book = getState().getFirstPanelBook();
            settings.begin();
            settings.openHead();
            settings.writeCharset();
            settings.writeViewport();
            settings.openStyle();
            StyleBuffer bs = settings.session.settings2.mergeStyles("ui.selector.book", book, ruleset);
            StyleBuffer cn = settings.session.settings2.mergeStyles("ui.selector.chapter", book, ruleset);

            boolean rtl = settings.isRightToLeft();
            String alignment = rtl ? "right" : "left";
            String alignProp = "text-align: " + (alignment) + "; ";
            // Float is set only for right-to-left text, which pushes the table to the right.
            String floatProp = rtl ? ("float: " + (alignment) + "; ") : "";

            settings.writeFontFaces(settings.session.settings2.speechSettings, "", settings.output);

            String guid = "ui.bar.action";
            String property = "background-color";
            String bcolor = settings.session.settings2.getStyleValue(guid, property);

            guid = "ui.bar.action";
            property = "color";
            String color = settings.session.settings2.getStyleValue(guid, property);
            String colorProp = StringUtils.isNotBlank(color) ? ("color: " + (color) + "; ") : "";
            
            settings.writeLine("body, html {height: 100%;}");
            settings.writeLine("body {overflow: hidden; background-color: " + (bcolor) + "; " + ("margin: 0px; ") + "}");

            settings.writeLine("table.book-table { " + "height: 100%; " + ("margin: 0px; ") + "table-layout: fixed; " +
                    "border-collapse: collapse; " + (floatProp) + "}");

            settings.writeLine("tr.book-row { " + "height: 100%; " + "}");

            settings.writeLine("td.book-name { " + "white-space: nowrap; " + "text-overflow: ellipsis; " + "vertical-align: middle; " +
                    alignProp + ((Declarations) bs.target).render(null, "", 1).replace("sp", "px") + colorProp + "}");
            
            settings.writeLine("td.chapter-number { white-space: nowrap; " + "vertical-align: middle; "  +
                    alignProp + ((Declarations) cn.target).render(null, "", 1).replace("sp", "px") + colorProp + "}");
            settings.writeLine("a { text-decoration: none; color: inherit; background-color: inherit; }");
            settings.writeLine("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            
            settings.closeStyle();
            settings.closeHead();
            settings.writeLine("<body>");
            settings.writeLine("<table class=\"book-table\">");
            settings.writeLine("<tr class=\"book-row\">");

            String bookName = ruleset.displayName;
            if (StringUtils.isBlank(bookName)) bookName = ruleset.id;
            // Text direction comes from the book's default style, while alignment follows
            // settings.isRightToLeft(), so the two are decided separately.
            String styleTag = (book.defaultStyle.isRightToLeft() ? "rtl" : "ltr");
            
            // Plan notes should not show the book drop down list - never links even if setting allows
            boolean allowBookLink = (settings.showBookLink && !ruleset.isPlanNotes());
            String element = !allowBookLink ? ("<td class='book-name' dir='" + (styleTag) + "'>" +
                    bookName + "" + "</td>") : ("<td class='book-name' dir='" + (styleTag) + "'>" +
                    "<a href='" + ("B") + "'>" + bookName + "</a>" + "</td>");
            
            String guid2 = ("ui.bar.action");
            String property2 = ("color");
            String color2 = settings.session.settings2.getStyleValue(guid2, property2);
            
            String presetName2 = settings.session.settings2.getPresetName();
            String resolved = settings.session.settings2.resolveStyleValue(color2, presetName2);
            
            // Choose the arrow icon that contrasts with the action bar colour
            String filename = "ic_arrow_drop_down_24_white.png";
            if (StringUtils.isNotBlank(resolved)) {
                String truncated = resolved.replace("#", "");
                if (truncated.length() >= 6) {
                    try {
                        // Only the first six characters after removing "#" are read, as two hex
                        // digits each for red, green and blue. For example, "#1A2B3C" gives
                        // 26/255, 43/255 and 60/255 before Clock.toLinear. Shorter values such as
                        // "#fff", and any non-hex digit, keep the white icon.
                        String[] hexes = new String[] { truncated.substring(0, 2), truncated.substring(2, 4),
                                truncated.substring(4, 6) };

                        double r = (Integer.parseInt(hexes[0], 16) / 255.0);
                        double g = (Integer.parseInt(hexes[1], 16) / 255.0);
                        double b = (Integer.parseInt(hexes[2], 16) / 255.0);
            
                        r = Clock.toLinear(r);
                        g = Clock.toLinear(g);
                        b = Clock.toLinear(b);

                        // Channels are weighted with the standard relative-luminance coefficients.
                        // Below 0.5 the black icon is chosen, otherwise the white one.
                        double luminance = (0.2126 * r + 0.7152 * g + 0.0722 * b);
                        boolean showDarkIcon = (luminance < 0.5);
                        filename = showDarkIcon ? "ic_arrow_drop_down_24_black.png" : "ic_arrow_drop_down_24_white.png";
                    } catch (NumberFormatException ex) {
                        // keep the white icon
                    }
                }
            }
            String imgTag = "<img src=\"" + (filename) + "\" />";
            // Book cells link to "B" and chapter cells to "C", so tapping either the name or its
            // arrow goes to the same target.
            String element2 = ("<td class='book-drop-down'>" + "<a href='" + ("B") + "'>" + imgTag + "</a>" + "</td>");
            String element3 = ("");
            String element4 = ("");
            
            if (StringUtils.isNotBlank(chapterNum)) {
                element3 = ("<td class='chapter-number'>" + "<a href='" + ("C") + "'>" +
                        chapterNum + "</a>" + "</td>");
                
                boolean showChapterLink = settings.session.settings2.features.isSettingEnabled("show-chapter-selector");
                // The chapter arrow is empty unless show-chapter-selector is enabled.
                element4 = (showChapterLink ? "<td class='book-drop-down'>" + "<a href='" + ("C") + "'>" + imgTag +
                        "</a>" + "</td>" : "");
            }
            
            // In right-to-left layouts the cells are written in reverse order, so the book name
            // ends up at the right edge. The chapter arrow and number are written only when a
            // chapter label exists.
            if (rtl) {
                if (StringUtils.isNotBlank(element3)) {
                    settings.writeLine(element4);
                    settings.writeLine(element3);
                }
                if (allowBookLink) settings.writeLine(element2);
                settings.writeLine(element);
            } else {
                settings.writeLine(element);
                if (allowBookLink) settings.writeLine(element2);
                if (StringUtils.isNotBlank(element3)) {
                    settings.writeLine(element3);
                    settings.writeLine(element4);
                }
            }

            settings.writeLine("</tr>");
            settings.writeLine("</table>");
            settings.closeBody();
            settings.closeHtml();
            
            String html = settings.output.toString();
            webView.loadHtml(html);
        }
        
        // Reached only when subtitleView is null: the selector width is taken as the available
        // width less 60dp and 56dp, whether or not the WebView was filled.
        int margin = 60;
        int numbut = 56;
        currentMenuIndex = AppUtils.getAvailableWidth(this) -
                AppUtils.dpToPx(this, margin) - AppUtils.dpToPx(this, numbut);
    }

    public final boolean isPassageSet() {
        return (getState().currentBook != null && getState().currentBook.isBloomPlayer());
    }
    
    public final void reloadCurrentChapter() {
        AudioPlayerFragment viewer = getBookViewer();
        if (viewer != null) {
            ChapterFragment cf = viewer.getPrimaryPlayer();
            if (cf != null) cf.updateTopImageLayout();
            // Only the pages on either side of focusState are refreshed; the focused page's top
            // image layout is updated above instead.
            viewer.refreshPageAt(viewer.focusState-1);
            viewer.refreshPageAt(viewer.focusState+1);
        }
    }
    
    public final boolean isCompactLayout() {
        boolean show = BookDocument.isPictureStory(getState().currentBook);
        // Compact only for picture stories on a screen taller in width than height; a square
        // screen is not compact.
        return show && AppUtils.getScreenHeight(this) < AppUtils.getScreenWidth(this);
    }
    
    public final void styleSelectorView(TextView textView, boolean isEnabled) {
        textView.setEnabled(isEnabled);
        if (isEnabled) {
            // In portrait the arrow sits before the text, otherwise after it (left and right
            // slots).
            final boolean rotateIcon = (getOrientation() == Configuration.ORIENTATION_PORTRAIT);
            // Drop-down arrow icon tinted with the text colour
            Drawable drop = AppUtils.getTintedDrawable(this, 2131230963, getTextColor());
            textView.setCompoundDrawablesWithIntrinsicBounds(rotateIcon ? drop : null, null, rotateIcon ? null : drop, null);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so an enabled selector gives touch
            // feedback.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setClickable(true);
            textView.setBackgroundResource(outValue.resourceId);
        } else {
            textView.setClickable(false);
            // Zero removes the arrow and background that an earlier enabled call may have set.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setBackgroundResource(0);
        }
    }
    
    public final boolean hasPendingRequest() {
        // True only when activeSearch holds a popup window; the player lookups below never change
        // the result.
        final boolean hasPopup = activeSearch != null && activeSearch.popupWindow != null;
        if (hasPopup) return true;
        final AudioPlayerFragment viewer = this.getBookViewer();
        if (viewer != null) {
            viewer.getPrimaryPlayer();
            viewer.getSecondaryPlayer();
        }
        return false;
    }
}
