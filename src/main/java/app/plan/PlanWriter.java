/*
 * Builds the HTML, CSS and JavaScript for the plan pages and the layout list by appending lines
 * through writeLine. writePlanPage and writeLayoutPage write the head and style sheets, adjusting
 * font-size and margin rules of the reader style sheet on the way. writeItems writes one day's
 * items as tables of checkbox rows split by headings, and writeLayoutItem writes one list entry
 * with an optional menu, image, arrow and name. The planId field is shared: writePlanPage stores a
 * plan id there, and writeLayoutItem reads it as an asset index. Element ids carry item indexes
 * that the emitted click handlers read back to build navigation targets.
 */
package app.plan;

import app.feed.CallbackAdapter;
import app.captions.LanguageList;
import app.captions.ReadingState;
import app.captions.TranslationList;
import app.css.CssRule;
import app.css.StyleBuffer;
import app.io.BaseHtmlWriter;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.selection.CurrentSelection;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;
import app.util3.Translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

// HTML writer for the plan screens: the plan page with its day items and
//  the layout list with its dropdown menus.
public final class PlanWriter extends BaseHtmlWriter {
    public static final int NONE = 0;
    // Plan id while writing a plan page; asset index while writing layout items
    public Object planId;
    public final ReaderSession host;

    public PlanWriter(ReaderSession host, int variant) {
        super(host, 1);
        this.host = host;
    }

    /**
     * Writes one day's items. Headings become standalone blocks, and each run of other items
     * between headings goes into its own table, with one row per item holding a checkbox cell and
     * a title cell.
     */
    public void writeItems(ScheduleEntry d) {
        // A missing entry or section produces only the empty-day message.
        if (d == null || d.section == null) {
            writeLine(renderBlock("plan-items-empty", null,
                    Translator.INSTANCE.translate("Plans_Day_Items_Empty")));
            return;
        }

        Section s = d.section;

        // Every item's displayed text in both loops is looked up with this language code.
        String langKey = host.readerSettings.getCurrentFont().language.getCode();

        // Fill in the display text of reference items and count right-to-left items
        int rtlCount = 0;
        // getText() creates an empty list for items without text. For reference items the
        // formatted reference is written into the "default" entry, which changes the item itself,
        // so the rendering loop below shows it.
        for (PlanItem x : s.tasks) {
            if (x.hasReference()) {
                String
                        ref = ReaderSession.formatReference(host.getFirstPanelBook(),
                        x.reference, true, true);
                TranslationList
                        convertedRef = x.getText();
                convertedRef.setOrAdd("default", ref);
            }
            if (StringUtils.isRightToLeft(x.getText().getTextOrDefault(langKey)))
                rtlCount++;
        }
        // Right-to-left layout when most items are right-to-left
        boolean isRtl = (rtlCount > s.tasks.size() - rtlCount);

        // Tracks whether a table is open, so a heading can close it and the next non-heading item
        // can open a new one.
        boolean inTable = false;
        // Counts headings too, so the R- and C- ids match each item's position in s.tasks; for
        // example, a heading at 0 makes the first row R-1 with checkbox C-1.
        int i = 0;
        for (PlanItem x : s.tasks) {
            boolean complete = x.isCompleted();
            String text = x.getText().getTextOrDefault(langKey);
            if (x.type == ItemType.HEADING) {
                // Close any open item table before writing headings:
                if (inTable) {
                    writeLine("</table>");
                    inTable = false;
                }
                writeLine(renderBlock("plan-item-heading", null, text));
            } else {
                if (!inTable) {
                    writeLine("<table class=\""
                            + (isRtl ? "plan-items-table plan-items-table-rtl" : "plan-items-table") + "\">");
                    inTable = true;
                }
                writeLine("<tr class=\"plan-item\" id=\"" + "R-" + i + "\">");

                // Checkbox cell
                String cb = checkboxImage(complete);
                String cbHtml =
                        "<img class=\"plan-checkbox-image\" id=\"" + "C-" + i + "\" src=\"" + prefixBaseUrl(cb) + "\">";

                // Reference or notes cell
                String htmlBlock = "";
                // Headings never reach this switch, so only REFERENCE and NOTES need a title
                // block.
                switch (x.type) {
                    case REFERENCE:
                        htmlBlock = titleBlock("plan-item-reference", text);
                        break;
                    case NOTES:
                        htmlBlock = titleBlock("plan-item-notes", text);
                        break;
                }

                String ccsClass = "plan-item-title";
                if (complete)
                    ccsClass += ' ' + "plan-item-completed";
                // In right-to-left layout the cell order is swapped, so the checkbox comes after
                // the title.
                if (isRtl) {
                    writeLine("<td class=\"" + ccsClass + ' ' + "plan-item-title-rtl" + "\">" + htmlBlock + "</td>");
                    writeLine("<td class=\"" + "plan-item-checkbox" + "\">" + cbHtml + "</td>");
                } else {
                    writeLine("<td class=\"" + "plan-item-checkbox" + "\">" + cbHtml + "</td>");
                    writeLine("<td class=\"" + ccsClass + "\">" + htmlBlock + "</td>");
                }

                writeLine("</tr>");
            }

            i++;
        }

        // Close the final item table if one is still open:
        if (inTable)
            writeLine("</table>");
    }

    /**
     * Emits script statements that hook onClickItem, which writeButtonScript defines, on every div
     * whose class contains layout-item-block.
     */
    public void writeScript() {
        writeLine("els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        writeLine("    if (els[i].className.indexOf('" + "layout-item-block" + "') >= 0) {");
        // Hook the click event of the layout div
        writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writeLine("    }");
        writeLine("}");
        writeLine("");
    }

    /**
     * The night theme picks white icons and any other theme black; complete selects the filled box
     * and incomplete the outline.
     */
    public String checkboxImage(boolean complete) {
        if (host.readerSettings.isNightTheme()) {
            if (complete)
                return ("ic_checkbox_24_white.png");
            else
                return ("ic_checkbox_outline_24_white.png");
        }
        if (complete)
            return ("ic_checkbox_24_black.png");
        else
            return "ic_checkbox_outline_24_black.png";
    }

    /**
     * Maps the current font's language code to a Locale. fr and en map to fixed locales, any other
     * code takes the first available locale whose language equals it, and anything unmatched falls
     * back to the JVM default.
     */
    public Locale resolveLocale() {
        String resolvedLanguage = host.readerSettings.getCurrentFont().language.code;

        // A switch on a null String throws NullPointerException, so a null code becomes an empty
        // string first.
        resolvedLanguage = (resolvedLanguage != null) ? resolvedLanguage : "";

        switch (resolvedLanguage) {
            case "fr":
                return Locale.FRENCH;
            case "en":
                return Locale.US;
            default:
                for (Locale locale : Locale.getAvailableLocales()) {
                    if (locale.getLanguage().toLowerCase().equals(resolvedLanguage)) {
                        return locale;
                    }
                }
        }

        return Locale.getDefault();
    }

    /**
     * Uses the same theme rule as checkboxImage: white icons for the night theme, black otherwise.
     */
    public String radioImage(boolean checked) {
        if (host.readerSettings.isNightTheme())
            return checked
                    ? "ic_radio_button_checked_24_white.png"
                    : "ic_radio_button_unchecked_24_white.png";

        return checked
                ? "ic_radio_button_checked_24_black.png"
                : "ic_radio_button_unchecked_24_black.png";
    }

    // Text in the current language, else the default text, else the first non-empty one
    public String resolveText(TranslationList t) {
        // The current language label is read from the font store's cache, which must hold a
        // String.
        String langLabel = (String) host.readerSettings.fontStore.cache;
        String result = t.getTextFor(langLabel);
        if (StringUtils.isBlank(result))
            result = t.getTextFor("default");
        if (StringUtils.isBlank(result))
            result = t.getFirstNonEmptyText();
        return result;
    }

    /**
     * Only a flag value of 1 selects right-to-left; this decides which side the layout dropdowns
     * and arrows sit on.
     */
    public boolean isRtl() {
        ReaderSession host = this.host;

        return host.readerSettings.featureFlags.getInt(0, "layout-direction") == 1;
    }


    /**
     * Starts a plan page with the head, title, style sheet and opening body tag for planId. planId
     * is stored in the field first, because the margin rule lookup below reads it from there.
     */
    public void writePlanPage(String planId) {
        this.planId = planId;
        begin();
        openHead();
        writeCharset();
        writeViewport();
        writeLine("<title>" + Translator.INSTANCE.translate("Menu_Plans") + "</title>");
        writeLine("<style type=\"text/css\">");
        // Write the font-face rules
        ReaderSession host = PlanWriter.this.host;
        ReaderSettings settings = host.readerSettings;

        writeFontFaces(settings.speechSettings, "", output);

        // A size of 0 or below leaves the body rule's own font size untouched.
        if (settings.portraitTextSize > 0) {
            // Change <body> font size from percentage to pixels
            StyleBuffer body = settings.styleSheet.findRule("body.plan-chooser");
            if (body != null) {
                body.setDeclaration("font-size", settings.portraitTextSize + "px");
            }
        }

        // Add extra spacing at the bottom of the plan
        StyleBuffer planId1 = settings.styleSheet.findRule("body." + (String) this.planId);
        // Only an existing body rule for this plan id gets the margin; if there is no such rule,
        // no margin is added.
        if (planId1 != null) {
            planId1.setDeclaration("margin-bottom", "80px");
        }

        // Write the style rules
        LanguageList fontRegistry = settings.fontRegistry;
        String presetName = settings.getPresetName();
        // Format 3 renders rules with destination format 2, and every other format uses 1.
        int destFormat = (format == 3) ? 2 : 1;
        for (Iterator rulesIterator = settings.styleSheet.iterator();
             rulesIterator.hasNext(); ) {
            CssRule rules = (CssRule) rulesIterator.next();
            // Rules whose selector starts with "ui." and rules with a blank selector are skipped.
            if (!rules.selector.startsWith("ui.")
                    && StringUtils.isNotBlank(rules.selector))
                writeLine(rules.render(fontRegistry, presetName, destFormat, clearScratch()));
        }

        writeLine("#" + "plan-page" + " {");
        // Format 3 gets a 500px width cap; other formats get tap-highlight suppression instead.
        if (format == 3)
            writeLine("    max-width: 500px;");
        else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }
        writeLine("}");

        writeLine("div." + "plan-text-block { overflow: hidden; }");

        ArrayList<String> layoutRules = new ArrayList<>();

        final String HSCROLLER_CLASS = "plan-days-scroller";
        final String DAY_BOX_CLASS = "plan-day-box";
        final String DAY_BOX_CONTENT_CLASS = "plan-day-box-content";

        // The day scroller keeps its boxes on one line and scrolls sideways.
        layoutRules.add("." + HSCROLLER_CLASS + " { overflow-x: scroll; white-space: nowrap; margin-top: 6px; margin-bottom: 6px; }");

        // Hide the scrollbar of the day scroller
        layoutRules.add("." + HSCROLLER_CLASS + "::-webkit-scrollbar { display: none; width: 0; height: 0; }");
        layoutRules.add("." + HSCROLLER_CLASS + " { -ms-overflow-style: none; scrollbar-width: none; }");

        // Day boxes are 60 by 72 px, and their content is centred by absolute positioning at 50%
        // plus a -50% translate. Selected boxes get 3px top and side borders, while blank boxes
        // keep only the solid bottom border.
        layoutRules.add("." + DAY_BOX_CLASS + " { display: inline-block; position:relative; width: 60px; height: 72px; border: 1px solid; border-bottom: 3px solid; text-align: center; cursor: pointer; }");
        layoutRules.add("." + DAY_BOX_CLASS + ".selected { border-top: 3px solid; border-left: 3px solid; border-right: 3px solid; border-bottom: 3px; padding-bottom: 2px; }");
        layoutRules.add("." + DAY_BOX_CLASS + ".blank { border-top: 1px; border-left: 1px; border-right: 1px; border-bottom: 3px solid; }");
        layoutRules.add("." + DAY_BOX_CONTENT_CLASS + " { position:absolute; top:50%; left:50%; transform: translate(-50%, -50%); line-height: 1.2; }");

        layoutRules.add("." + "plan-checkbox-image" + " { display:block; }");

        for (Iterator iter = layoutRules.iterator(); iter.hasNext(); ) {
            String r = (String) iter.next();
            writeLine(r);
        }


        writeLine("</style>");
        closeHead();
        writeLine("");
        openBody(planId);
    }

    /**
     * Writes the head and styles of the layout list page; the menus and arrows it styles are
     * placed on the left in right-to-left layout and on the right otherwise.
     */
    public void writeLayoutPage() {
        openHead();
        writeCharset();
        writeViewport();
        writeLine("<title>Layout</title>");
        writeLine("<style type=\"text/css\">");

        // Write the font-face rules
        ReaderSession host = PlanWriter.this.host;
        ReaderSettings settings = host.readerSettings;
        writeFontFaces(settings.speechSettings, "", output);

        // A spacing above 0 becomes the pixel font size of body.layout.
        if (settings.spacing > 0) {

            // Change <body> font size from percentage to pixels
            StyleBuffer body = settings.styleSheet.findRule("body.layout");

            body.setDeclaration("font-size", settings.spacing + "px");
        }

        // Write the style rules
        LanguageList fontRegistry = settings.fontRegistry;
        String presetName = settings.getPresetName();
        int destFormat = (format == 3) ? 2 : 1;
        for (Iterator iter = settings.styleSheet.iterator(); iter.hasNext(); ) {
            CssRule rules = (CssRule) iter.next();
            if (!rules.selector.startsWith("ui.")
                    && StringUtils.isNotBlank(rules.selector))
                writeLine(rules.render(fontRegistry, presetName, destFormat, clearScratch()));
        }

        writeLine("#" + "layout" + " {");
        if (format == 3)
            writeLine("    max-width: 500px;");
        else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }
        writeLine("}");

        // Stacking order is item blocks at 1, the block whose menu is open at 20 and menu content
        // at 30, so an open menu draws above neighbouring items.
        writeLine("." + "layout-item-block" + " { overflow: visible !important; position: relative; z-index: 1; }");
        writeLine("." + "layout-item-menu-open" + " { z-index: 20 !important; }");
        writeLine("." + "layout-dropdown" + " { float: " + (isRtl() ? "left" : "right") + "; position: relative; display: inline-block; margin-top: 8px; margin-" + (isRtl() ? "left" : "right") + ": 8px; }");
        writeLine("." + "layout-dropbtn" + " { color: gray; border: none; cursor: pointer; display: inline-block; }");
        writeLine("." + "layout-dropbtn-image" + " { display: block; }");
        CurrentSelection selectedFont = host.readerSettings.getCurrentFont();
        // Menus stay hidden until the show class is added. The font family comes from the current
        // font, or system when none is selected.
        writeLine("." + "layout-dropdown-content" + " { display: none; position: absolute; " + " font-family: " + (selectedFont != null ? selectedFont.getFontFamily() : "system") + "; " + (isRtl() ? "left" : "right") + ": 0; min-width: 140px; box-shadow: 0 8px 16px rgba(0,0,0,0.2); z-index: 30; }");
        writeLine("." + "layout-dropdown-content" + " a { color: inherit; padding: 12px 16px; text-decoration: none; display: block; }");
        writeLine("." + "layout-dropdown-content" + " a:hover { background-color: #f1f1f1; }");
        writeLine("." + "show" + " { display: block; }");
        writeLine("</style>");
        closeHead();
        writeLine("");
    }

    /**
     * Writes one layout entry for index i: an optional dropdown menu, an optional image, a
     * dropdown arrow unless record is set, and the name with an optional description. The entry is
     * marked selected only when record is set and selected is the very same object as currentSect.
     */
    public void writeLayoutItem(int i, BookModel selected, BookModel currentSect, boolean record, boolean parse) {
        // Write the div for the section
        String divClasses = (selected == currentSect && record)
                ? "layout-item-block" + " " + "layout-item-selected"
                : "layout-item-block";
        writeLine("<div class=\"" + divClasses + "\" id=\"" + "bc" + i + "\">");
        ReaderSession host = this.host;

        // Dropdown menu for paginated items whose first section allows it
        if (parse && selected != null) {
            // A menu is written only when parse is set and selected is paginated with a first
            // section whose isKindNine() is true; an empty section list gives no menu.
            boolean container;
            if (selected.isPaginated()) {
                BookDocument sect = !selected.sections.isEmpty()
                        ? selected.firstSection()
                        : null;
                container = (sect != null) && sect.isKindNine();
            } else container = false;
            if (container) {
                writeLine(openBlockTag("layout-dropdown", null));
                // The button passes i to onShowDropdownMenu, and the menu div below carries the
                // matching id menu-i.
                writeLine("<span" + " onclick=\"onShowDropdownMenu(event, '" + i + "')\"" + " class=\"" + "layout-dropbtn" + "\">" + "<img class=\"" + "layout-dropbtn-image" + "\"" + " src=\"" + (host.readerSettings.isNightTheme() ? "ic_dots_vertical_24_white.png" : "ic_dots_vertical_24_black.png") + "\" />" + "</span>");
                writeLine("<div id=\"menu-" + i + "\" class=\"" + "layout-dropdown-content" + " " + "layout-popup-menu" + "\">");
                String menuMoreinfo = Translator.INSTANCE.translate("YouVersion_Bible_More_Info");
                // The two links target M-i and R-i, so the chosen action and the index both travel
                // in the link target.
                writeLine("  <a" + " onclick=\"onDropdownMenuItemClick(event)\"" + " href=\"" + "M-" + i + "\">" + menuMoreinfo + "</a>");

                String menuRemove = Translator.INSTANCE.translate("YouVersion_Bible_Remove");
                writeLine("  <a" + " onclick=\"onDropdownMenuItemClick(event)\"" + " href=\"" + "R-" + i + "\">" + menuRemove + "</a>");

                writeLine("</div>");
                writeLine("</div>");
            }
        }

        // Write the image
        if (selected != null) {
            ReadingState path = selected.textSpans;
            // Entries with a blank image path get no image block.
            if (StringUtils.isNotBlank(path.path)) {
                String pathText = path.path;
                // Prefer the prefixed path, then the plain one, when the asset index has it
                if ((CallbackAdapter) planId != null) {
                    String pathThemed =
                            imagePath(ReaderSession.buildChapterPrefix(selected, null) + pathText);
                    String pathBasic =
                            imagePath(pathText);

                    if (((CallbackAdapter) planId).contains(pathThemed))
                        pathText = pathThemed;
                    else if (((CallbackAdapter) planId).contains(pathBasic))
                        pathText = pathBasic;
                }

                // The condition tests the literal "15%", so the image block always gets a 15%
                // width.
                String heightStyleAttr = StringUtils.isNotBlank("15%")
                        ? " style=\"width:" + "15%" + ";\""
                        : "";

                writeLine("<div class=\"layout-image-block\"" + heightStyleAttr + ">");
                writeLine("<img class=\"layout-image\" src=\"" + pathText + "\"/>");
                writeLine("</div>");
            }
        }

        // Write the dropdown arrow
        if (!record) {
            // The arrow image's id D-i ends in the same index that onClickItem extracts, so clicks
            // on it lead to the same target as clicks on the block.
            String style = isRtl()
                    ?
                    "layout-dropdown-left" : "layout-dropdown-right";
            writeLine(openBlockTag(style, null));
            writeLine("<span>" + "<img id=\"" + "D-" + i + "\" src=\""
                    + (host.readerSettings.isNightTheme() ? "ic_arrow_drop_down_24_white.png" : "ic_arrow_drop_down_24_black.png")
                    + "\" />"
                    + "</span>");
            writeLine("</div>");
        }

        // Write the div for the text block
        writeLine("<div class=\"" + "layout-text-block" + "\">");

        if (selected != null) {
            TranslationList desc = selected.styleMap;
            String name = resolveText(selected.fontMap);
            // Direction follows the name's text: right-to-left names get right alignment and dir
            // rtl.
            boolean rtl = StringUtils.isRightToLeft(name);

            String nameStyling = (rtl) ? " style=\"text-align: right\"" : " style=\"text-align: left\"";
            String dirAttribute = (rtl) ? " dir=\"rtl\"" : " dir=\"ltr\"";

            // Escaping runs before the tilde replacement, so escapeText never touches the inserted
            // spaceEntity text.
            name = escapeText(name);
            name = (name.contains("~")) ? name.replaceAll("~", spaceEntity) : name;
            writeLine(new StringBuilder("<div class=\"" + "layout-item-name" + "\"" + nameStyling + dirAttribute + ">" + name + "</div>").toString());

            // The description is written only when its list has text.
            if (desc.hasText()) {
                String description = resolveText(desc);
                rtl = StringUtils.isRightToLeft(description);

                // The description keeps the alignment of the name
                dirAttribute = (rtl) ? " dir=\"rtl\"" : " dir=\"ltr\"";

                description = escapeText(description);
                description = (description.contains("~")) ? description.replaceAll("~", spaceEntity) : description;
                writeLine(new StringBuilder("<div class=\"" + "layout-item-description" + "\"" + nameStyling + dirAttribute + ">" + description + "</div>").toString());
            }
        } else {
            // Without a selected model the entry shows a dashed placeholder name and no
            // description.
            writeLine(new StringBuilder("<div class=\"" + "layout-item-name" + "\">").toString() + "-------" + "</div>");
        }
        writeLine("</div>");

        // Close the div for the section
        writeLine("</div>");

    }

    /**
     * Replaces the five HTML-special characters & < > " ' with entities and copies every other
     * character unchanged; for example, a<b becomes a&lt;b.
     */
    private static String escapeText(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void writeButtonScript() {

        // onClickItem climbs from the clicked element to the nearest element with an id, drops the
        // id's two-character prefix and navigates to I- plus the rest. Example: a click inside div
        // bc3, or on arrow image D-3, goes to I-3.
        writeLine("function onClickItem(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    index = target.id.substring(2);");
        writeLine("    window.location.href = 'I-' + index;");
        writeLine("}");

        writeLine("");
        // Appends the statements that hook onClickItem onto the layout item divs.
        writeScript();
    }

    /**
     * Defines onClickButton, which navigates to the id of the clicked element or of its nearest
     * ancestor with an id. On page load it attaches the handler to every element with class
     * plan-button.
     */
    public void writePlanButtonScript() {
        writeLine("function onClickButton(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    window.location.href = target.id;");
        writeLine("}");
        writeLine("");
        writeLine("window.onload = function() {");
        writeLine("    els = document.getElementsByClassName('plan-button');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        writeLine("        els[i].addEventListener('click', onClickButton, false);");
        writeLine("    }");
        writeLine("");
        writeLine("}");
    }

    public void writePlanImage(PlanSetup b) {
        // Plan image, tablet format only
        if (format == 3) {
            if (b.hasOptionText()) {
                String file = b.getPrimaryOption().path;
                file = prefixBaseUrl(file);
                writeLine(openBlockTag("plan-image", null));
                writeLine("<img width=\"100%\" src=\"" + file + "\">");
                writeLine("</div>");
            }
        }
    }
}
