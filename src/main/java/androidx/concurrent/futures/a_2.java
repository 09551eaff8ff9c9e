package androidx.concurrent.futures;

import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * The app's own string-join and list helpers (outlined by the shrinker into this library
 * package). The parameter order is the callers': the joined text reads in the order named in each
 * method's comment.
 */
public final class a_2 {

    private a_2() {}

    /**
     * The kind of a book taken from its file name's extension: HTML 6, Word 5 (shown as HTML),
     * ChordPro 8, any other file (SFM and the like) 2. A book without a file name is 9 (no text
     * file of its own: audio only or added online), and so is a book of a Bible added online, whose
     * file name is BOOK.yvr (ChapterShareManager.ensureFileName): its chapters are fetched.
     */
    public static int b(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return 9;
        }
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "yvr":
                return 9;
            case "html":
            case "htm":
                return 6;
            case "docx":
                return 5;
            case "cho":
            case "chordpro":
            case "chopro":
            case "crd":
            case "pro":
                return 8;
            default:
                return 2;
        }
    }

    /** The element count places from the end: e(list, 1) is the last element. */
    public static Object e(List list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }

    /** first + middle + number. */
    public static String f(int number, String first, String middle) {
        return first + middle + number;
    }

    /** first + middle + last. */
    public static String f(String last, String first, String middle) {
        return first + middle + last;
    }

    /** a + number + b + c + d. */
    public static String h(String a, int number, String b, String c, String d) {
        return a + number + b + c + d;
    }

    /** a + b. */
    public static String j(String a, String b) {
        return a + b;
    }

    /** a + b + c. */
    public static String k(String a, String b, String c) {
        return a + b + c;
    }

    /** a + b + c + d + e. */
    public static String l(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** builder + middle + last, as a String. */
    public static String m(StringBuilder builder, String last, String middle) {
        builder.append(middle);
        builder.append(last);
        return builder.toString();
    }

    /** A new builder holding a. */
    public static StringBuilder n(String a) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        return builder;
    }

    /** A new builder holding a + b. */
    public static StringBuilder o(String a, String b) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        return builder;
    }

    /** A new builder holding a + b + c + d + e. */
    public static StringBuilder p(String a, String b, String c, String d, String e) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
        builder.append(e);
        return builder;
    }

    /** Logs message + detail as an error under tag. */
    public static void u(String message, String detail, String tag) {
        Log.e(tag, message + detail);
    }

    /** Appends a, b and c to builder. */
    public static void v(StringBuilder builder, String a, String b, String c) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
    }

    /** Appends a, b, c and d to builder. */
    public static void w(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
    }
}
