/*
 * Derives a cache file name for an image URL from a SHA-256 hash of the URL plus a sanitized file
 * name. It also checks whether a stored file name belongs to a given URL by recomputing that name.
 */
package app.feed2;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

import app.feed.TextFormat;
import app.util3.StringUtils;

public abstract class ImageUrls {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /* Cache name: SHA-256 hex of the URL (hash code hex if SHA-256 is unavailable), "_", sanitized file name. */
    public static String cacheName(String str) {
        if (StringUtils.isNotBlank(str)) {
            // Characters other than letters, digits, dot, underscore and dash become underscores,
            // so "a b+c.png" becomes "a_b_c.png".
            String safeName = cleanUrl(str).replaceAll("[^a-zA-Z0-9._-]", "_");
            if (StringUtils.isBlank(safeName)) {
                safeName = "image";
            }
            // This is the fallback if SHA-256 is unavailable. It hashes the lowercased URL, while
            // the digest below uses the URL as given.
            String hexString = Integer.toHexString(str.toLowerCase(Locale.ROOT).hashCode());
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(UTF8));
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    char[] hexDigits = StringUtils.HEX_DIGITS;
                    // Masking with 0xff keeps negative bytes in range: byte -1 gives indices 15
                    // and 15, where a raw -1 would give a negative index.
                    sb.append(hexDigits[(b & 0xff) >>> 4]);
                    sb.append(hexDigits[b & 15]);
                }
                hexString = sb.toString().toLowerCase(Locale.ROOT);
            } catch (NoSuchAlgorithmException unused) {
            }
            return TextFormat.concat(hexString, "_", safeName);
        }
        return "";
    }

    public static boolean matchesHost(String str, String str2) {
        String fileName = StringUtils.getFileName(str);
        String expected = cacheName(str2);
        // True for the exact cache name or that name followed by an extension. A blank file name
        // or a blank URL gives false.
        return StringUtils.isNotBlank(fileName) && StringUtils.isNotBlank(expected) && (Objects.equals(fileName, expected) || fileName.startsWith(expected + "."));
    }

    public static String cleanUrl(String str) {
        // 63 is '?' and 35 is '#', so the query goes first and then the fragment. str must be
        // non-null. A URL with no file name yields "image".
        int queryIndex = str.indexOf(63);
        if (queryIndex >= 0) {
            str = str.substring(0, queryIndex);
        }
        int fragmentIndex = str.indexOf(35);
        if (fragmentIndex >= 0) {
            str = str.substring(0, fragmentIndex);
        }
        String fileName = StringUtils.getFileName(str);
        return StringUtils.isBlank(fileName) ? "image" : fileName;
    }
}
