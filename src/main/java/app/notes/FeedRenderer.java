/*
 * Writes a feed channel as an HTML page through BaseHtmlWriter's line output. renderPage emits the
 * head (charset, viewport, title and CSS rules), renderFeedItem builds each item's markup into a
 * caller's StringBuilder, and writeScript emits JavaScript that highlights a clicked item and
 * navigates using its element id. The inherited format changes both styling and script: format 3
 * narrows and centres the container, doubles the render factor passed to each CSS rule and builds
 * per-item file names. The source field holds a ReaderSession for the checkbox icon methods but a
 * list of URL strings for resolveImagePath, so callers must fill it to suit the method they use.
 */
package app.notes;

import app.captions.DialogButton;
import app.captions.LanguageList;
import app.captions.TranslationList;
import app.captions.UserPageStyles;
import app.css.CssRule;
import app.css.StyleBuffer;
import app.css.Stylesheet;
import app.feed2.Channel;
import app.feed2.ImageUrls;
import app.feed2.Item;
import app.fonts.FeatureFlags;
import app.io.BaseHtmlWriter;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.util3.HtmlSanitizer;
import app.util3.StringUtils;
import app.util3.Translator;

import java.util.ArrayList;
import java.util.List;

public final class FeedRenderer extends BaseHtmlWriter
{
    /**
     * Assigned 0 in the static block at the end of the class.
     */
    public static final int version;

    /**
     * Cast to ReaderSession by getCheckboxIcon and getCheckboxIconAlt, and to a List of URL
     * strings by resolveImagePath.
     */
    public Object source;

    public FeedRenderer(SettingsProvider context, int format)
    {
        super(context, format);
    }

    /**
     * Puts the session in source, which is where the checkbox icon methods read it.
     */
    public FeedRenderer(ReaderSession session, boolean format)
    {
        this.source = session;
    }

    /**
     * Swaps the space before ?, ! and : for a non-breaking one so the mark never wraps alone:
     * "Quoi ?" becomes "Quoi&nbsp;?".
     */
    public static String fixPunctuationSpacing(String line)
    {
        // Only a single plain space before the mark is replaced. A tab or an existing non-breaking
        // space is left alone, and two spaces become one space followed by &nbsp;.
        line = line.replace(" ?", "&nbsp;?");
        line = line.replace(" !", "&nbsp;!");
        line = line.replace(" :", "&nbsp;:");

        return line;
    }

    public static String escapeHtml(String text)
    {
        // Null is treated as empty, so the result is "" rather than an exception.
        if (text == null)
            text = "";

        // & is replaced first so the entities added by the later steps are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;". Single quotes are left unchanged.
        text = text.replace("&",  "&amp;");
        text = text.replace("\"", "&quot;");
        text = text.replace("<",  "&lt;");
        text = text.replace(">",  "&gt;");

        return text;
    }

    /**
     * Writes one message button whose id is the enum's label and whose text is the translated
     * caption.
     */
    public void renderButton(DialogButton type)
    {
        String text = "";
        Translator trans = Translator.INSTANCE;

        // A type not listed in the switch keeps empty text but still gets a button.
        switch (type)
        {
            case OK:
                text = trans.translate("Button_OK");
                break;
            case CANCEL:
                text = trans.translate("Button_Cancel");
                break;
            case YES:
                text = trans.translate("Button_Yes");
                break;
            case NO:
                text = trans.translate("Button_No");
                break;
            case NO_THANKS:
                text = trans.translate("Button_No_Thanks");
                break;
            case CLOSE:
                text = trans.translate("Button_Close");
                break;
            case DELETE:
                text = trans.translate("Button_Delete");
                break;
            case SIGN_OUT:
                text = trans.translate("Account_Sign_Out_Button");
                break;
        }

        String id = type.label;

        writeLine("  <button type=\"button\" class=\"message-button\" id=\"" + id + "\">" + text + "</button>");
    }

    /**
     * Appends one item's markup to builder rather than to the writer's output. The image, title
     * and description blocks each appear only when their value is not blank.
     */
    public void renderFeedItem(StringBuilder builder, Item item, String text)
    {
        // text becomes the element id that writeScript's handlers read. It must be non-empty,
        // because the handler climbs to parent nodes until it finds a non-empty id.
        String id = " id=\"" + HtmlSanitizer.escapeHtml(text) + "\"";
        String url = this.resolveImagePath(item);

        appendLine(builder, "<div class=\"feed-item feed-item-base\"" + id + ">");

        if (StringUtils.isNotBlank(url))
        {
            builder.append("  <div class=\"feed-image-block\">");
            builder.append(LINE_SEPARATOR);
            builder.append("     <img class=\"feed-image\" src=\"" + HtmlSanitizer.escapeHtml(url) + "\">");
            builder.append(LINE_SEPARATOR);
            builder.append("  </div>");
            builder.append(LINE_SEPARATOR);
        }

        if (StringUtils.isNotBlank(item.title))
        {
            // Unescaping first keeps encoded titles from being double-encoded: "A &amp; B" stays
            // "A &amp; B".
            builder.append("  <div class=\"feed-title\">" + HtmlSanitizer.escapeHtml(HtmlSanitizer.unescapeHtml(item.title)) + "</div>");
            builder.append(LINE_SEPARATOR);
        }

        if (StringUtils.isNotBlank(item.description))
        {
            // Passed through the sanitizer rather than escapeHtml, so the description can keep
            // whatever markup the sanitizer allows.
            builder.append("  <div class=\"feed-description\">" + HtmlSanitizer.sanitize(item.description) + "</div>");
            builder.append(LINE_SEPARATOR);
        }

        builder.append("</div>");
        builder.append(LINE_SEPARATOR);
    }

    public void renderPage(Channel channel)
    {
        Stylesheet sheet;

        // The calls must run in this order: open the head, write charset and viewport, then the
        // title, and open the style block before any rule lines and close it before closeHead.
        super.openHead();
        super.writeCharset();
        super.writeViewport();

        String text = "<title>" + HtmlSanitizer.escapeHtml(channel.description) + "</title>";
        super.writeLine(text);
        super.openStyle();

        // Requires context to be a ReaderSession; any other SettingsProvider throws
        // ClassCastException here.
        ReaderSession session = (ReaderSession) super.context;
        ReaderSettings settings = session.readerSettings;

        super.writeFontFaces(settings.speechSettings, "", super.output);

        int fontSize = settings.fontSize;

        // Only a positive size is applied, so a size of 18 gives "font-size: 18px". The rule goes
        // into the session's own stylesheet, so it stays there after this call, and the second
        // loop below emits it because "body.feed" contains "feed".
        if (fontSize > 0)
        {
            settings.styleSheet.getOrCreateRule("body.feed").setDeclaration("font-size", fontSize + "px");
        }

        // A new stylesheet is built on every call, so these base rules never build up across
        // renders.
        sheet = new Stylesheet();
        sheet.addDeclarations("#feed-container", "");
        sheet.addDeclarations("p", "margin: 0 0 0.75em 0;");
        sheet.addDeclarations("img.feed-image", "width: 100%;");
        sheet.addDeclarations("div.feed-item-base", "position: relative; cursor: pointer;");
        sheet.addDeclarations("*", "-webkit-tap-highlight-color: rgba(0,0,0,0);");
        sheet.addDeclarations("*", "-webkit-tap-highlight-color: transparent;");

        LanguageList fonts = settings.fontRegistry;
        String lang = settings.getPresetName();
        // factor is passed to every rule's render call; format 3 gives 2 and any other format
        // gives 1.
        int factor = this.format == 3 ? 2 : 1;

        if (this.format == 3)
        {
            // Relies on #feed-container having been added just above, even with no declarations,
            // so that findRule has a rule to return.
            StyleBuffer style = sheet.findRule("#feed-container");
            style.setDeclaration("width", "100%");
            style.setDeclaration("max-width", "300px");
            style.setDeclaration("margin", "0 auto");
        }

        StringBuilder builder;

        for (Object entry : sheet)
        {
            CssRule current = (CssRule) entry;
            // A cleared scratch builder for each rule keeps one rule's rendered text from running
            // into the next.
            builder = super.clearScratch();
            text = current.render(fonts, lang, factor, builder);
            super.writeLine(text);
        }

        settings = session.readerSettings;
        Stylesheet others = settings.styleSheet;

        // Copies from the session stylesheet only the rules whose selector contains "feed"
        // anywhere, such as "body.feed" or "div.feed-title"; all other selectors are skipped.
        for (Object entry : others)
        {
            CssRule current = (CssRule) entry;

            if (current.selector.contains("feed"))
            {
                builder = super.clearScratch();
                text = current.render(fonts, lang, factor, builder);
                super.writeLine(text);
            }
        }

        super.closeStyle();
        super.closeHead();
    }

    /**
     * Writes the first non-empty translation for id as an outer div of per-line divs. Nothing is
     * written when id has no translations or the chosen text is blank.
     */
    public void renderTextBlock(UserPageStyles settings, String id, String style)
    {
        TranslationList entries;
        List<String> lines;
        String text;

        entries = settings.settings.getTranslations(id);

        text = entries != null
            ? entries.getFirstNonEmptyText()
            : "";

        if (StringUtils.isNotBlank(text))
        {
            super.writeLine("<div class=\"" + style + "\">");

            // Links are converted before the text is split, so each line already holds its final
            // markup.
            lines = (List<String>) StringUtils.splitLines(this.convertLinks(text, ""));

            for (String line : lines)
            {
                // A blank line becomes a div holding a non-breaking space, so it keeps its height.
                // Punctuation spacing is fixed only on lines that have text.
                if (StringUtils.isBlank(line))
                    text = "<div class=\"blank-line\">&nbsp;</div>";
                else
                    text = "<div class=\"text-line\">" + FeedRenderer.fixPunctuationSpacing(line) + "</div>";

                super.writeLine(text);
            }

            text = "</div>";
            super.writeLine(text);
        }
    }

    /**
     * Picks a PNG name by theme and state. For example, night and checked gives
     * ic_checkbox_24_white.png, while day and unchecked gives ic_checkbox_outline_24_black.png.
     */
    public String getCheckboxIcon(boolean checked)
    {
        ReaderSession session = (ReaderSession) source;
        boolean night = session.readerSettings.isNightTheme();
        String name;

        if (night)
        {
            name = checked
                ? "ic_checkbox_24_white.png"
                : "ic_checkbox_outline_24_white.png";
        }
        else
        {
            name = checked
                ? "ic_checkbox_24_black.png"
                : "ic_checkbox_outline_24_black.png";
        }

        return name;
    }

    /**
     * Returns the same name as getCheckboxIcon for every combination of theme and state.
     */
    public String getCheckboxIconAlt(boolean checked)
    {
        ReaderSession session = (ReaderSession) source;
        boolean night = session.readerSettings.isNightTheme();
        String name;

        if (night)
        {
            name = checked
                ? "ic_checkbox_24_white.png"
                : "ic_checkbox_outline_24_white.png";
        }
        else
        {
            name = checked
                ? "ic_checkbox_24_black.png"
                : "ic_checkbox_outline_24_black.png";
        }

        return name;
    }

    /**
     * Returns "" for a null item or a blank imageUrl. Otherwise it returns the first string in
     * source that ImageUrls.matchesHost pairs with the item's imageUrl, adjusted below, or "" when
     * nothing matches.
     */
    public String resolveImagePath(Item item)
    {
        if (item == null)
            return "";

        if (StringUtils.isBlank(item.imageUrl))
            return "";

        String host = item.imageUrl;
        String url = "";

        // A null source becomes an empty list, so the loop finds nothing and the method returns
        // "".
        if (this.source == null)
            this.source = new ArrayList();

        for (String current : (List<String>) this.source)
        {
            if (ImageUrls.matchesHost(current, host))
            {
                url = current;
                break;
            }
        }

        if (StringUtils.isNotBlank(url)
            && ((FeatureFlags) ((ReaderSession) super.context).readerSettings.speechSettings.name).enabled)
        {
            String prefix = "file:///android_asset";

            if (url.startsWith(prefix))
                url = url.replace("file:///android_asset/", "");
        }
        else if (StringUtils.isNotBlank(url))
        {
            if (StringUtils.isNotBlank(url))
            {
                String text = url.toLowerCase();

                if (text.startsWith("file://")
                    || text.startsWith("http://")
                    || text.startsWith("https://")
                    || text.startsWith("content://")
                    || text.startsWith("data:")
                    )
                    return url;
            }
            // Saved feed images are files in the app's storage, named by their full path.
            if (url.startsWith("/"))
                return "file://" + url;

            // Reached only by values with no known scheme and no leading slash, such as
            // "images/a.png", which then go through prefixBaseUrl.
            url = this.prefixBaseUrl(url);
        }

        return url;
    }

    /**
     * Writes each rule of the access settings' stylesheet at factor 1, then three fixed rules:
     * form controls inherit the page font, an empty device-id block, and a right-floated share
     * icon.
     */
    public void addBaseStyles()
    {
        ReaderSession session = (ReaderSession) super.context;
        ReaderSettings settings = session.readerSettings;

        UserPageStyles entry = settings.accessSettings;
        StringBuilder builder = new StringBuilder();
        String text;

        for (Object rule : entry.styleSheet)
        {
            CssRule current = (CssRule) rule;
            LanguageList registry = settings.fontRegistry;
            String lang = settings.getPresetName();
            text = current.render(registry, lang, 1, builder);
            super.writeLine(text);
        }

        text = "input, select, button { font-family: inherit; }";
        super.writeLine(text);
        text = "div.device-id-block { }";
        super.writeLine(text);
        text = ".share-icon-float-right { float: right; overflow:hidden; }";
        super.writeLine(text);
    }

    /**
     * Emits two click handlers, the hover helper and an onload function that attaches them. Each
     * handler walks up from the clicked node to the nearest element with an id, marks it as
     * navigating, paints it with the touch colour and changes page 100 ms later so the colour can
     * show.
     */
    public void writeScript(Channel channel)
    {
        ReaderSession session = (ReaderSession) super.context;
        String presetName = session.readerSettings.getPresetName();
        LanguageList languageList = session.readerSettings.fontRegistry;
        // Looked up by the current preset name, so each theme preset can give its own highlight
        // colour.
        String color = languageList.getString("FeedItemTouchColor", presetName);

        super.writeLine("function onClickItem(e) {");
        super.writeLine("    e.stopPropagation();");
        super.writeLine("    var target = e.target;");
        super.writeLine("    while (target.id == '') { target = target.parentNode; }");
        super.writeLine("    target.dataset.navigating = 'true';");
        super.writeLine("    target.style.backgroundColor = '" + color + "';");

        int factor = super.format == 3 ? 2 : 1;

        if (factor == 2)
        {
            // In format 3 the id is turned into a file name. An id "n-12" loses its first two
            // characters to give "12", is padded to "012", and leads to "feed-<title>-012.html".
            // The title goes through escapeScriptString because it sits inside a double-quoted
            // script string.
            super.writeLine("    var itemId = target.id.slice(2).padStart(3, \"0\");");
            super.writeLine("    setTimeout(function() {");
            super.writeLine("        window.location.href = \"feed-" + escapeScriptString(channel.title) + "-\" + itemId + \".html\";");
            super.writeLine("    }, 100);");
        }
        else
        {
            super.writeLine("    setTimeout(function() {");
            // In other formats the page navigates to the id itself, so item ids must then work as
            // URLs.
            super.writeLine("        window.location.href = target.id;");
            super.writeLine("    }, 100);");
        }

        super.writeLine("    return false;");
        super.writeLine("}");

        super.writeLine("");
        super.writeLine("function onClickButton(e) {");
        super.writeLine("    var target = e.target;");
        super.writeLine("    while (target.id == '') { target = target.parentNode; }");
        super.writeLine("    target.dataset.navigating = 'true';");
        super.writeLine("    target.style.backgroundColor = '" + color + "';");
        super.writeLine("    setTimeout(function() {");
        super.writeLine("        window.location.href = target.id;");
        super.writeLine("    }, 100);");
        super.writeLine("}");

        super.writeLine("");
        super.writeHoverScript();

        super.writeLine("window.onload = function() {");
        super.writeLine("    els = document.getElementsByTagName('div');");
        super.writeLine("");
        super.writeLine("    for (var i = 0; i < els.length; i++) {");
        // indexOf matches the class anywhere in className, so the "feed-item feed-item-base" divs
        // built by renderFeedItem get onClickItem. Because of the else-if, a div carrying both
        // classes gets only the item handler.
        super.writeLine("        if (els[i].className.indexOf('feed-item-base') >= 0) {");
        super.writeLine("            els[i].addEventListener('click', onClickItem, false);");
        super.writeLine("        }");
        super.writeLine("        else if (els[i].className.indexOf('feed-button') >= 0) {");
        super.writeLine("            els[i].addEventListener('click', onClickButton, false);");
        super.writeLine("        }");
        super.writeLine("    }");
        super.writeLine("");
        super.writeLine("    setupHoverBlocks('.feed-item-base');");
        super.writeLine("    setupHoverBlocks('.feed-button');");
        super.writeLine("");
        super.writeLine("}");
    }

    private static String escapeScriptString(String text)
    {
        if (text == null)
            return "";

        StringBuilder out = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }

        return out.toString();
    }

    static
    {
        version = 0;
    }

}
