package app.feed;

import app.io.BaseHtmlWriter;

import java.util.List;
import java.util.Locale;

/**
 * Static string and file-type helpers: joining parts into strings, writing lines into a page,
 * and the file type of a name by its extension.
 */
public final class TextFormat {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_HTML = 2;
    public static final int TYPE_USFM = 3;
    public static final int TYPE_XML = 4;
    public static final int TYPE_JPG = 5;
    public static final int TYPE_PNG = 6;
    public static final int TYPE_GIF = 7;
    public static final int TYPE_WEBP = 8;
    public static final int TYPE_BMP = 9;
    public static final int TYPE_MP3 = 10;
    public static final int TYPE_M4A = 11;
    public static final int TYPE_VIDEO = 12;
    public static final int TYPE_WAV = 13;
    public static final int TYPE_OGG = 14;
    public static final int TYPE_OPUS = 15;
    public static final int TYPE_FLAC = 16;
    public static final int TYPE_LINK = 17;

    private TextFormat() {
    }

    /** The parts as one string, in order ("null" for a null part, as with +). */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }

    /** text followed by the number, as in "page-" and 3 giving "page-3". */
    public static String format(int number, String text) {
        return text + number;
    }

    /** The value between prefix and suffix, as in 3, " colspan=\"" and "\"". */
    public static String wrap(Object value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** Appends the parts to sb and returns all of sb's text. */
    public static String appendAll(StringBuilder sb, Object... parts) {
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }

    /** Two ids joined into one with "_". */
    public static String joinIds(String first, String second) {
        return first + "_" + second;
    }

    /** A query start: head, the number, then tail, for more to be appended. */
    public static StringBuilder verseQuery(int number, String head, String tail) {
        return new StringBuilder(head).append(number).append(tail);
    }

    /** Writes each line into the page, each ending in the writer's line separator. */
    public static void writeLines(BaseHtmlWriter writer, String... lines) {
        for (String line : lines) writer.writeLine(line);
    }

    /** The item at index. */
    public static Object itemAt(int index, List list) {
        return list.get(index);
    }

    /** The item count places from the end: 1 is the last item. */
    public static Object fromEnd(int count, List list) {
        return list.get(list.size() - count);
    }

    /** The text lower-cased by the rules of the language (a language code such as "tr"). */
    public static String applyLanguage(String language, String text) {
        if (text == null) return null;
        Locale locale = language == null || language.isEmpty() ? Locale.getDefault() : new Locale(language);
        return text.toLowerCase(locale);
    }

    /**
     * The file type of a name or link: a web address is TYPE_LINK; otherwise the extension after
     * the last "." (or the whole name when it has none, as in "opus") decides.
     */
    public static int getFileType(String name) {
        if (name == null) return TYPE_NONE;
        String s = name.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("www.") || s.startsWith("mailto:")) {
            return TYPE_LINK;
        }
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int dot = s.lastIndexOf('.');
        String ext = dot >= 0 ? s.substring(dot + 1) : s;
        switch (ext) {
            case "txt":
                return TYPE_TEXT;
            case "htm":
            case "html":
            case "xhtml":
                return TYPE_HTML;
            case "sfm":
            case "usfm":
                return TYPE_USFM;
            case "xml":
                return TYPE_XML;
            case "jpg":
            case "jpeg":
                return TYPE_JPG;
            case "png":
                return TYPE_PNG;
            case "gif":
                return TYPE_GIF;
            case "webp":
                return TYPE_WEBP;
            case "bmp":
                return TYPE_BMP;
            case "mp3":
                return TYPE_MP3;
            case "m4a":
            case "aac":
                return TYPE_M4A;
            case "mp4":
            case "m4v":
            case "3gp":
            case "webm":
            case "mkv":
            case "mov":
                return TYPE_VIDEO;
            case "wav":
                return TYPE_WAV;
            case "ogg":
                return TYPE_OGG;
            case "opus":
                return TYPE_OPUS;
            case "flac":
                return TYPE_FLAC;
            default:
                return TYPE_NONE;
        }
    }

    public static boolean isImage(int type) {
        return type >= TYPE_JPG && type <= TYPE_BMP;
    }

    public static boolean isAudio(int type) {
        return type == TYPE_MP3 || type == TYPE_M4A || (type >= TYPE_WAV && type <= TYPE_FLAC);
    }

    public static boolean isLinkType(int type) {
        return type == TYPE_LINK;
    }

    public static boolean isImagePath(String name) {
        return isImage(getFileType(name));
    }

    /** Writes open, value and close as one indented line of the writer, as in <name>value</name>. */
    public static void writeElement(String open, String value, String close, app.css.StyleBuffer writer, int indent) {
        writer.appendIndented(indent, open + value + close);
    }
}
