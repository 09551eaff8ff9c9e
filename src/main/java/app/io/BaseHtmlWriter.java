/*
 * Builds an HTML document as text in the shared output buffer. The format code picked at init
 * changes the markup: 2 adds an XML declaration and namespaces, uses the numeric space entity and
 * wraps scripts in CDATA, 3 adds an HTML5 doctype, and image folders differ per format. Callers
 * run begin, then the open/write/close methods in document order. Each of these appends through
 * writeLine or appendLine. renderBlock, openBlockTag and titleBlock build in one reused scratch
 * buffer and return a String copy, and they record lastBlockClass. convertLinks turns
 * bracket-style links into anchors, audio players or image blocks, and numbers the audio from
 * audioIds.
 */
package app.io;

import app.captions.LanguageList;
import app.captions.TranslationList;
import app.css.CssRule;
import app.css.Declaration;
import app.css.Declarations;
import app.feed.TextFormat;
import app.fonts.CssUnit;
import app.fonts.FontFace;
import app.fonts.FontFaceList;
import app.media4.MediaItem2;
import app.media4.MediaType2;
import app.media4.SourceList;
import app.network2.ApiRequestBuilder;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.util3.StringUtils;
import app.util3.Translator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for writers that build an HTML document in {@link #output}.
 */
public abstract class BaseHtmlWriter {
    /**
     * Platform line ending, appended after every line written by writeLine and appendLine.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public Locale locale;
    public StringBuilder output;

    /**
     * init replaces these two for formats 1 to 3; any other format keeps these initial values.
     */
    public boolean wrapSpaces = true;
    public String spaceEntity = "&nbsp;";


    /**
     * Shared work buffer that clearScratch empties on each use, so a builder taken from it is
     * wiped by the next block helper call.
     */
    public StringBuilder scratch;
    public SettingsProvider context;
    /**
     * Markup variant: 1, 2 (XHTML with namespaces) and 3 (HTML5 doctype); imagePath also knows 4.
     */
    public int format;
    /**
     * Prefix put before font, image and icon paths; when empty it leaves paths unchanged.
     */
    public String baseUrl = "";
    /**
     * File names of audio links in the order convertLinks met them; its size gives the next audio
     * element number, and begin resets it.
     */
    public ArrayList audioIds;
    /**
     * Compiled on first use by convertLinks or stripLinks with the flags for the format current at
     * that moment, then reused.
     */
    public Pattern linkPattern = null;
    public String language = "en";
    /**
     * Class of the most recent div opened by openDiv, renderBlock or openBlockTag.
     */
    public String lastBlockClass = "";

    public BaseHtmlWriter() {
        init(1);
    }

    public BaseHtmlWriter(int format) {
        init(1);
    }

    /**
     * translate2, writeVideo and isSettingEnabled cast context to ReaderSession, so they need this
     * constructor with a session.
     */
    public BaseHtmlWriter(SettingsProvider context, int format) {
        this.context = context;
        init(format);
    }


    public static void appendLine(StringBuilder buffer, String line) {
        buffer.append(line);
        buffer.append(LINE_SEPARATOR);
    }


    /**
     * Empties output and audioIds so one writer can build several documents, with audio numbering
     * starting again; a format other than 1 to 3 writes no prologue.
     */
    public void begin() {
        output.delete(0, output.length());
        audioIds.clear();
        switch (format) {
            case 1:
                writeLine("<html>");
                break;
            case 2:
                writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // Escaped because the language is placed inside two attribute values; this local
                // shadows the field of the same name.
                String language = StringUtils.escapeXml(this.language);
                writeLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"" + language + "\" lang=\"" + language + "\">");
                break;
            case 3:
                writeLine("<!DOCTYPE html>");
                writeLine("<html>");
                break;
        }
    }

    public static void appendSpan(StringBuilder buffer, String className, String text) {
        buffer.append("<span class=\"");
        buffer.append(className);
        buffer.append("\">");
        buffer.append(text);
        buffer.append("</span>");
    }


    /**
     * Multiplies the rule's font-size by scale percent; scale 100 or a blank size leaves the rule
     * untouched.
     */
    public static void scaleFontSize(CssRule aStyle, int scale) {
        if (scale == 100) {
            return;
        }

        String fontSize = ((Declarations) aStyle.declarations).getValue("font-size");
        if (!StringUtils.isNotBlank(fontSize)) {
            return;
        }

        // Parse the number from the digits and dots of the value
        float fontSizeNumber;
        // Keeps only digits and dots, so a sign or exponent is dropped ("-2em" parses as 2), and
        // text that still cannot parse, such as "1.2.3", becomes 0.
        if (fontSize != null) {
            StringBuilder digits = new StringBuilder(fontSize.length());
            for (int index = 0; index < fontSize.length(); index++) {
                char character = fontSize.charAt(index);
                if (Character.isDigit(character) || character == '.') {
                    digits.append(character);
                }
            }
            try {
                fontSizeNumber = Float.parseFloat(digits.toString());
            } catch (NumberFormatException e) {
                fontSizeNumber = 0.0F;
            }
        } else {
            fontSizeNumber = 0.0F;
        }
        // The text left after removeDigits and dropping dots, trimmed, is looked up as a unit
        // abbreviation; for "1.5em" the key is "em".
        String unitName = StringUtils.removeDigits(fontSize).replace(".", "").trim();
        CssUnit unit = unitName != null ? (CssUnit) CssUnit.unitsByAbbreviation.get(unitName) : null;
        // Float arithmetic, so small values keep their fraction: 1.5 at scale 110 gives 1.65
        // instead of truncating.
        fontSizeNumber = fontSizeNumber * scale / 100;
        String result;

        // font scale
        switch (unit != null ? unit.ordinal() : -1) {
            case 0:
                // fall to next case
            case 1:
                // fall to next case
            case 2:
                result = Math.round(fontSizeNumber) + unit.abbreviation;
                break;
            case 3:
                // fall to next case
            case 4:
                // fall to next case
            case 5:
                // fall to next case
            case 6:
                // Locale.ROOT fixes '.' as the decimal separator whatever the default locale is;
                // "#.##" drops trailing zeros, so 1.65 stays 1.65 and 2.0 becomes 2.
                result = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(fontSizeNumber) + unit.abbreviation;
                break;
            default:
                result = fontSize;
        }

        aStyle.setDeclaration("font-size", result );
    }

    /**
     * Starts on a new line and leaves the div open; the caller must append the closing tag.
     */
    public final void openDiv(StringBuilder buffer, String className) {
        buffer.append(LINE_SEPARATOR);
        buffer.append("<div class=\"");
        buffer.append(className);
        buffer.append("\">");
        lastBlockClass = className;
    }

    public final void openHead() {
        writeLine("<head>");
    }

    /**
     * In format 2 the script body is wrapped in CDATA so the XML parser accepts characters like <
     * and &; closeScript must then be called on the same buffer to close it.
     */
    public final void openScript(StringBuilder buffer) {
        appendLine(buffer, "<script type='text/javascript'>");
        if (format == 2) {
            buffer.append("<![CDATA[");
            buffer.append(LINE_SEPARATOR);
        }
    }

    public final void openStyle() {
        writeLine("<style type=\"text/css\">");
    }

    public final void writeFontFaces(FontFaceList fontFaces, String fontDirectory, StringBuilder buffer) {
        for (FontFace font : (ArrayList<FontFace>) fontFaces) {
            appendLine(buffer, "@font-face {");

            String family = font.family;
            // A family name with spaces is quoted in CSS, e.g. Open Sans becomes 'Open Sans'.
            if (family.contains(" ")) {
                family = "'" + family + "'";
            }
            buffer.append("    font-family: " + family + ";");
            buffer.append(LINE_SEPARATOR);

            // The URL is built from styleName, placed under fontDirectory when that is set and
            // then prefixed by baseUrl, e.g. directory fonts and styleName A.ttf with an empty
            // baseUrl give url('fonts/A.ttf').
            String fileName = font.styleName;
            if (StringUtils.isNotBlank(fontDirectory)) {
                fileName = fontDirectory + "/" + fileName;
            }
            fileName = this.baseUrl + fileName;

            String format = "";
            // fileName, when set, is written as the format() hint after the URL.
            if (StringUtils.isNotBlank(font.fileName)) {
                format = "  format('" + font.fileName + "')";
            }

            buffer.append("    src: url('" + fileName + "')" + format + ";");
            buffer.append(LINE_SEPARATOR);

            // Copy the declarations with trimmed values
            Declarations declarations = new Declarations();
            // The copy gets trimmed values, with "" for a null value, and its index map is updated
            // with every add and remove so the removals below do not touch the font's own list.
            declarations.index = new HashMap<>();
            for (Declaration source : font.declarations) {
                Declaration copy = new Declaration();
                copy.name = source.name;
                copy.value = source.value != null ? source.value.trim() : "";
                declarations.add(copy);
                declarations.index.put(source.name, copy);
            }
            // Drop font-language and font-features
            Declaration fontDecl = declarations.findDeclaration("font-language");
            if (fontDecl != null) {
                declarations.remove(fontDecl);
                declarations.index.remove("font-language");
            }
            fontDecl = declarations.findDeclaration("font-features");
            if (fontDecl != null) {
                declarations.remove(fontDecl);
                declarations.index.remove("font-features");
            }

            String fontDeclaration = declarations.render(null, "", 1);
            // A blank rendering writes no declaration line, leaving only family and src in the
            // block.
            if (StringUtils.isNotBlank(fontDeclaration)) {
                buffer.append("    " + fontDeclaration);
                buffer.append(LINE_SEPARATOR);
            }

            buffer.append("}");
            buffer.append(LINE_SEPARATOR);
        }

        appendLine(buffer, "");
    }


    public final void writeVideo(StringBuilder message, MediaItem2 media, ApiRequestBuilder result) {
        // The media is added to result's notes, and its index there becomes the element id, so
        // videos in one result get VIDEO0, VIDEO1 and so on.
        result.ensureNotes().add(media);
        int id = ((SourceList) result.notes).size() - 1;
        String videoId = "VIDEO" + id;
        // mimeType is used as the cover image path; in format 3 it goes through imagePath, which
        // already adds baseUrl, and prefixBaseUrl then skips a path that starts with baseUrl.
        String coverPath = media.mimeType;
        if (StringUtils.isNotBlank(coverPath) && format == 3) {
            coverPath = imagePath(coverPath);
        }
        coverPath = prefixBaseUrl(coverPath);
        String iconPath = "video_play_01.png";
        if (format == 3) {
            iconPath = imagePath(iconPath);
        }
        iconPath = prefixBaseUrl(iconPath);

        String container;

        MediaType2 type = MediaItem2.detectProvider(media.sourceUrl);
        // Provider ordinal 0 gets the 16:9 class, ordinal 4 its own class without it, the listed
        // others add their label, and any other gets the bare container class.
        switch (type.ordinal()) {
            case 0:
                container = "video-container video-16-9";
                break;
            case 1:
                // fall to next case
            case 2:
                // fall to next case
            case 3:
                // fall to next case
            case 5:
                // fall to next case
            case 6:
                // fall to next case
            case 7:
                // fall to next case
            case 8:
                container = "video-container video-" + type.label + " video-16-9";
                break;
            case 4:
                container = "video-container video-jesus";
                break;
            default:
                container = "video-container";
                break;
        }

        String idAttribute = " id=\"" + videoId + "\"";
        // The cover path sits in a single-quoted CSS url inside a double-quoted attribute, so both
        // escapings of escapeScriptArgument apply.
        String styleAttribute = " style=\"background-image:url('" + (coverPath != null ? escapeScriptArgument(coverPath) : null) + "');\"";
        String classAttribute = " class=\"" + container + "\"";

        // VIDEO ROW

        message.append(LINE_SEPARATOR);
        message.append(LINE_SEPARATOR);

        // openBlockTag returns a String copy of scratch, which is appended before titleBlock
        // clears scratch again.
        message.append(openBlockTag("video-block", null));
        message.append(LINE_SEPARATOR);
        message.append("<div");
        message.append(classAttribute);
        message.append(idAttribute);
        message.append(styleAttribute);
        message.append(">");
        message.append(LINE_SEPARATOR);

        // PLAY BUTTON
        if (format == 1) {
            message.append("<a ");
            String buttonHref = "VIDEO-";
            message.append("href=\"" + buttonHref + id + "\"");
            message.append("><img src=\"");
            message.append(iconPath);
            message.append("\"/></a>");
            message.append(LINE_SEPARATOR);

        } else if (StringUtils.isNotBlank(media.sourceUrl)) {
            String url = media.sourceUrl;
            message.append("<a ");
            String onClick;

            // An MP4 source is played as a file; other providers are first turned into an embed
            // URL with the session's reader settings.
            type = MediaItem2.detectProvider(url);
            if (type == MediaType2.MP4) {
                onClick = "href=\"#\" onClick=\"playVideoFile('" + videoId + "', '" + escapeScriptArgument(url) + "'); return false;\"";
            } else {
                String online = MediaItem2.toEmbedUrl(media.sourceUrl, true, ((ReaderSession) context).readerSettings.getSettings());
                onClick = "href=\"#\" onClick=\"playOnlineVideo('" + videoId + "', '" + (online != null ? escapeScriptArgument(online) : null) + "'); return false;\"";
            }

            message.append(onClick);
            message.append("><img src=\"");
            message.append(iconPath);
            message.append("\"/></a>");
            message.append(LINE_SEPARATOR);

        } else if (StringUtils.isNotBlank(media.title)) {
            message.append("<a ");
            String onClick = "href=\"#\" onClick=\"playVideoFile('" + videoId + "', '" + "video/" + escapeScriptArgument(media.title) + "'); return false;\"";
            message.append(onClick);
            message.append("><img src=\"");
            message.append(iconPath);
            message.append("\"/></a>");
            message.append(LINE_SEPARATOR);
        }

        // Closes the video container; the last closing tag in this method ends the outer
        // video-block.
        message.append("</div>");
        message.append(LINE_SEPARATOR);

        // VIDEO TITLE
        if (StringUtils.isNotBlank(media.description) && isSettingEnabled("video-show-titles")) {
            message.append(openBlockTag("video-title", null));
            message.append(titleBlock("video-title", media.description));
            message.append("</div>");
            message.append(LINE_SEPARATOR);
        }

        message.append("</div>");
        message.append(LINE_SEPARATOR);
    }


    /**
     * Makes a value fit a single-quoted JavaScript string inside a double-quoted HTML attribute.
     * Backslashes are doubled before quotes are escaped so the added backslash is not doubled too,
     * e.g. O'Neil&Co becomes O\'Neil&amp;Co.
     */
    private static String escapeScriptArgument(String value) {
        String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
        return escaped.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Escapes only double quotes, enough to keep the value inside a double-quoted attribute.
     */
    private static String quoteAttribute(String value) {
        return value.replace("\"", "&quot;");
    }

    /**
     * Leaves blank paths and paths that already start with baseUrl unchanged, so repeated calls
     * never add the prefix twice.
     */
    public final String prefixBaseUrl(String path) {
        if (StringUtils.isNotBlank(path)) {
            if (!path.startsWith(baseUrl)) {
                path = baseUrl + path;
            }
        }

        return path;
    }

    /**
     * Writes into output, so to run in the page it must sit between openScript(output) and
     * closeScript(output). darkenColor widens three-digit hex, scales each channel and clamps it
     * to 0-255. setupHoverBlocks darkens each element's computed background to 0.92 on hover, e.g.
     * rgb(200,100,50) becomes #b85c2e (184, 92, 46). A background that is not rgb(r, g, b), such
     * as an rgba value, or that is plain black, is treated as transparent and given #EEEEEE on
     * hover.
     */
    public final void writeHoverScript() {
        writeLine("function darkenColor(hex, factor) {");
        writeLine("    hex = hex.replace('#', '');");
        writeLine("    if (hex.length === 3) {");
        writeLine("        hex = hex.split('').map(function(c){ return c + c; }).join('');");
        writeLine("    }");
        writeLine("");
        writeLine("    var r = parseInt(hex.substring(0,2), 16);");
        writeLine("    var g = parseInt(hex.substring(2,4), 16);");
        writeLine("    var b = parseInt(hex.substring(4,6), 16);");
        writeLine("");
        writeLine("    r = Math.round(r * factor);");
        writeLine("    g = Math.round(g * factor);");
        writeLine("    b = Math.round(b * factor);");
        writeLine("");
        writeLine("    r = Math.max(0, Math.min(255, r));");
        writeLine("    g = Math.max(0, Math.min(255, g));");
        writeLine("    b = Math.max(0, Math.min(255, b));");
        writeLine("");
        writeLine("    return '#' + ('0' + r.toString(16)).slice(-2)");
        writeLine("               + ('0' + g.toString(16)).slice(-2)");
        writeLine("               + ('0' + b.toString(16)).slice(-2);");
        writeLine("}");
        writeLine("");
        writeLine("function setupHoverBlocks(selector) {");
        writeLine("    var blocks = document.querySelectorAll(selector);");
        writeLine("");
        writeLine("    blocks.forEach(function(el) {");
        writeLine("        var bg = window.getComputedStyle(el).backgroundColor;");
        // Each doubled backslash in the Java literal becomes one in the emitted JavaScript, giving
        // the regex rgb\((\d+),...
        writeLine("        var m = bg.match(/rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)/);");
        writeLine("");
        writeLine("        var baseHex = null;");
        writeLine("        var hoverHex = null;");
        writeLine("");
        writeLine("        if (!m) {");
        writeLine("            baseHex = 'transparent';");
        writeLine("            hoverHex = '#EEEEEE';");
        writeLine("        } else {");
        writeLine("            var r = parseInt(m[1]);");
        writeLine("            var g = parseInt(m[2]);");
        writeLine("            var b = parseInt(m[3]);");
        writeLine("");
        writeLine("            if (r === 0 && g === 0 && b === 0 && bg.indexOf('rgba') === -1) {");
        writeLine("                baseHex = 'transparent';");
        writeLine("                hoverHex = '#EEEEEE';");
        writeLine("            } else {");
        writeLine("                baseHex = '#' +");
        writeLine("                    ('0' + r.toString(16)).slice(-2) +");
        writeLine("                    ('0' + g.toString(16)).slice(-2) +");
        writeLine("                    ('0' + b.toString(16)).slice(-2);");
        writeLine("                hoverHex = darkenColor(baseHex, 0.92);");
        writeLine("            }");
        writeLine("        }");
        writeLine("");
        writeLine("        el.dataset.baseBg = baseHex;");
        writeLine("        el.dataset.hoverBg = hoverHex;");
        writeLine("");
        writeLine("        el.addEventListener('mouseenter', function() {");
        writeLine("            el.style.backgroundColor = el.dataset.hoverBg;");
        writeLine("        });");
        writeLine("");
        writeLine("        el.addEventListener('mouseleave', function() {");
        writeLine("            if (el.dataset.baseBg === 'transparent')");
        writeLine("                el.style.backgroundColor = 'transparent';");
        writeLine("            else");
        writeLine("                el.style.backgroundColor = el.dataset.baseBg;");
        writeLine("        });");
        writeLine("    });");
        writeLine("}");
    }

    public final void writeLine(String msg) {
        output.append(msg).append(LINE_SEPARATOR);
    }

    /**
     * Format 2 is parsed as XML, so the void meta element must be self-closed there.
     */
    public final void writeCharset() {
        if (this.format == 2) {
            writeLine("<meta charset=\"utf-8\" />");
        } else {
            writeLine("<meta charset=\"utf-8\">");
        }
    }

    public final void writeViewport() {
        writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=0\">");
    }

    /**
     * For any format other than 1, classes such as \w and \d match Unicode letters and digits and
     * not only ASCII.
     */
    public final Pattern compilePattern(String regex) {
        int flags = 0;
        if (format != 1) {
            flags = Pattern.UNICODE_CHARACTER_CLASS;
        }

        return Pattern.compile(regex, flags);
    }

    public final String renderBlock(String className, String id, String content) {
        // The content is built in scratch and returned as a String copy.
        StringBuilder message = clearScratch();

        message.append(LINE_SEPARATOR);
        message.append("<div class=\"" + className + "\"");
        if (StringUtils.isNotBlank(id)) {
            message.append(" id=\"" + id + "\"");
        }
        message.append(">");
        message.append(content);
        message.append("</div>");

        lastBlockClass = className;
        return message.toString();
    }

    public final void closeBody() {
        writeLine("</body>");
    }

    public final void closeHead() {
        writeLine("</head>");
    }

    public final void closeHtml() {
        writeLine("</html>");
    }

    public final void closeScript(StringBuilder buffer) {
        if (format == 2) {
            appendLine(buffer, "]]>");
        }
        appendLine(buffer, "</script>");
    }

    public final void closeStyle() {
        writeLine("</style>");
    }

    /**
     * Looks the key up in the session's fontStore list, passing its cache as the argument to
     * getTextOrDefault. If there is no list or entry, or the text is blank, it falls back to
     * Translator.INSTANCE.
     */
    public final String translate2(String key) {
        String message = "";
        LanguageList translator = ((ReaderSession) context).readerSettings.fontStore;
        if (translator != null) {
            TranslationList translation = translator.getTranslations(key);
            if (translation != null) {
                message = translation.getTextOrDefault((String) translator.cache);
            }
        }

        if (StringUtils.isBlank(message)) {
            Translator text = Translator.INSTANCE;
            message = text.translate(key);
        }

        return message;
    }

    /**
     * Format 1 or 4 uses illustrations/, 2 uses ../Images/, 3 uses images/, and other formats add
     * no folder; baseUrl is prefixed in every case, e.g. format 3 with an empty baseUrl turns
     * a.png into images/a.png.
     */
    public final String imagePath(String fileName) {
        String paths = "";
        switch(format) {
            case 1:
                paths = "illustrations";
                break;
            case 2:
                paths = "../Images";
                break;
            case 3:
                paths = "images";
                break;
            case 4:
                paths = "illustrations";
        }
        if (StringUtils.isNotBlank(paths)) {
            fileName = paths + "/" + fileName;
        }

        fileName = this.baseUrl + fileName;
        return fileName;
    }

    /**
     * Override this in a child class in order to modify the display of a link.
     *
     * @param label The link's label.
     * @param url   The link's URL.
     * @return The HTML for the link.
     */
    public String renderCustomLink(String label, String url) {
        // Returning null makes convertLinks fall back to a plain anchor with class link.
        return null;
    }

    /**
     * Returns the shared builder itself and not a copy, so text built there earlier is lost.
     */
    public final StringBuilder clearScratch() {
        this.scratch.delete(0, this.scratch.length());
        return this.scratch;
    }

    /**
     * Checks a setting of the reader's settings.
     *
     * @param name The setting to retrieve.
     * @return {@code true} if the setting is enabled.
     */
    public final boolean isSettingEnabled(String name) {
        return ((ReaderSession) context).readerSettings.getSettings().getBoolean(name);
    }

    public final void init(int format) {
        // Fresh buffers each time, so init also discards any output written before.
        this.output = new StringBuilder();
        this.output.setLength(0);
        locale = Locale.getDefault();
        scratch = new StringBuilder();
        this.format = format;

        switch (format) {
            case 1:
                spaceEntity = "&nbsp;";
                wrapSpaces = true;
                break;
            case 2:
                spaceEntity = "&#160;";
                wrapSpaces = false;
                break;
            case 3:
                spaceEntity = "&nbsp;";
                wrapSpaces = false;
                break;
        }

        audioIds = new ArrayList();
    }

    /**
     * Matches an optional !, a label without [, and a lazy URL up to the first ). A blank URL
     * replaces the match with its bare label, e.g. [text]() gives text. Non-http .mp3/.ogg/.wav
     * links become audio, ! plus an image type becomes an image block, then http, mailto: and tel:
     * get their own classes, and renderCustomLink handles the rest. Because the audio test comes
     * first, an http link to an .mp3 is a web link.
     */
    public final String convertLinks(String text, String imagePrefix) {
        if (this.linkPattern == null) {
            linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
        }

        Matcher matcher = this.linkPattern.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            String prefix = matcher.group(1);
            String label = matcher.group(2);
            String url = matcher.group(3);
            if (StringUtils.isBlank(url)) {
                // Nothing to do.
            } else {
                String path = url.toLowerCase();
                String extension;
                if (!path.startsWith("http") && (extension = StringUtils.getExtension(path)) != null
                        && (extension.equals("mp3") || extension.equals("ogg") || extension.equals("wav"))) {
                    String audioTag = "";
                    String onClick = "";
                    String href = "#";

                    if (format == 1) {
                        String linkUrl = "A-";
                        linkUrl += StringUtils.getFileName(url);
                        href = linkUrl;
                    } else {
                        // Outside format 1 each audio link gets an audio element whose id comes
                        // from zeroPad of the count so far, so ids follow link order since begin.
                        audioIds.add(StringUtils.getFileName(url));
                        String audioId = "audio" + StringUtils.zeroPad(audioIds.size(), 3);
                        String audioPath = StringUtils.getFileName(url);
                        audioTag = "<audio id=\"" + audioId + "\" src=\"" + "audio/" + quoteAttribute(audioPath) + "\" preload=\"auto\"></audio>";
                        onClick = " onClick=\"document.getElementById('" + audioId + "').play();\"";
                    }
                    label = audioTag + "<a href=\"" + quoteAttribute(href) + "\"" + onClick + " class=\"audio-link\">" + label + "</a>";

                } else if (TextFormat.isImage(TextFormat.getFileType(url)) && prefix != null && prefix.equals("!")) {
                    // Simple image
                    if (!url.contains("/")) {
                        url = imagePath(url);
                    }

                    StringBuilder converted = new StringBuilder();
                    converted.append("<div class=\"").append(imagePrefix.concat("image-block")).append("\">");
                    converted.append("<img class=\"").append(imagePrefix.concat("image")).append("\" ");
                    converted.append("src=\"").append(quoteAttribute(url)).append("\"");

                    converted.append("/>");
                    converted.append("</div>");
                    label = converted.toString();

                } else if (url.toLowerCase().startsWith("http")) {
                    // Web.
                    label = "<a href=\"" + quoteAttribute(url) + "\" class=\"web-link\">" + label + "</a>";

                } else if (url.toLowerCase().startsWith("mailto:")) {
                    // Email.
                    label = "<a href=\"" + quoteAttribute(url) + "\" class=\"email-link\">" + label + "</a>";

                } else if (url.toLowerCase().startsWith("tel:")) {
                    // Phone.
                    label = "<a href=\"" + quoteAttribute(url) + "\" class=\"tel-link\">" + label + "</a>";

                } else {
                    // Default.
                    String customLink = renderCustomLink(label, url);
                    if (customLink == null) {
                        label = "<a href=\"" + quoteAttribute(url) + "\" class=\"link\">" + label + "</a>";
                    } else {
                        label = customLink;
                    }
                }
            }
            // quoteReplacement stops $ and \ in the generated HTML from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(label));
        }

        // Never forget the tail.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Replaces each link with its label alone, dropping the ! and the URL, e.g. ![pic](a.png)
     * becomes pic.
     */
    public final String stripLinks(String text) {
        if (this.linkPattern == null) {
            linkPattern = compilePattern("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
        }

        Matcher matcher = this.linkPattern.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            String message = matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement(message));
        }

        // Never forget the tail.
        matcher.appendTail(result);
        return result.toString();
    }

    public final String titleBlock(String className, String content) {
        StringBuilder message = clearScratch();
        appendSpan(message, className, content);
        return message.toString();
    }

    public final void openBody(String className) {
        writeLine("<body class=\"" + className + "\">");
    }

    /**
     * Leaves the div open for the caller to close, and adds an id only when it is not blank.
     */
    public final String openBlockTag(String className, String id) {
        StringBuilder block = clearScratch();
        block.append("<div class=\"");
        block.append(className);
        block.append("\"");
        if (StringUtils.isNotBlank(id)) {
            block.append(" id=\"" + id + "\"");
        }
        block.append(">");
        lastBlockClass = className;
        return block.toString();
    }



}
