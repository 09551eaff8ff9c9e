/*
 * Cleans HTML text with static helpers and shared compiled patterns. sanitize sends input without
 * tag-like text to unescapeHtml, which returns it escaped. Markup instead goes through a fixed
 * series of regex removals and then a scan that drops URL attributes with script-like schemes.
 * sanitizeNamedTags separately walks the text with findTagEnd and removeAttribute to strip width
 * and height from one tag name.
 */
package app.util3;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlSanitizer {

    /**
     * A tag here needs '<', an optional '/', a letter or '!' and a later '>', so "a < b" alone
     * counts as plain text.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("<\\s*/?\\s*[a-zA-Z!][^>]*>");
    public static final Pattern COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The closing tag is optional, so an unclosed script opening tag is still removed; otherwise
     * each match ends at the first closing script tag.
     */
    public static final Pattern SCRIPT_PATTERN = Pattern.compile("<script\\b[^>]*>(?:.*?</script\\s*>)?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern STYLE_PATTERN = Pattern.compile("<style\\b[^>]*>.*?</style\\s*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Removes only an empty iframe whose src is about:blank; the lookahead checks src without
     * consuming it, and other iframes stay.
     */
    public static final Pattern IFRAME_PATTERN = Pattern.compile(
            "<iframe\\b(?=[^>]*\\bsrc\\s*=\\s*(?:\"about:blank\"|'about:blank'|about:blank(?:\\s|>)))[^>]*>\\s*</iframe\\s*>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Takes an opening tag from the list plus, when present, everything up to the first closing
     * tag of any listed name; otherwise only the opening tag goes.
     */
    public static final Pattern DANGEROUS_TAG_PATTERN = Pattern.compile(
            "<(?:object|embed|applet|form|input|button|textarea|select|option|meta|link|base|svg|math)\\b[^>]*>(?:.*?</(?:object|embed|applet|form|input|button|textarea|select|option|meta|link|base|svg|math)\\s*>)?",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Needs whitespace or '/' before the name, so <div onclick="go()"> becomes <div>.
     */
    public static final Pattern EVENT_ATTRIBUTE_PATTERN = Pattern.compile("[\\s/]+on[\\w:-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
    public static final Pattern SRCDOC_PATTERN = Pattern.compile("\\s+srcdoc\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 holds the leading whitespace, name and '=', and group 2 holds the value with its
     * quotes, so sanitize can drop both or rebuild the text exactly.
     */
    public static final Pattern URL_ATTRIBUTE_PATTERN = Pattern.compile(
            "(\\s+(?:href|src|poster|data|action|formaction|xlink:href)\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Named entities need two or more characters, and the numeric form accepts hex digits after
     * '#' even without x.
     */
    public static final Pattern ENTITY_PATTERN = Pattern.compile("&(#x?[0-9A-Fa-f]+|[A-Za-z][A-Za-z0-9]+);");

    /**
     * Null and empty input are returned unchanged; e.g. "a<b" becomes "a&lt;b".
     */
    public static String escapeHtml(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        var sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes known and numeric entities, then escapes the result again so it is safe plain text.
     */
    public static String unescapeHtml(String input) {
        if (StringUtils.isNotBlank(input)) {
            if (StringUtils.isNotBlank(input)) {
                // Decoding is one left-to-right pass: in "&amp;lt;" only "&amp;" matches, since
                // the scan resumes at "lt;", so the decode gives "&lt;".
                Matcher matcher = ENTITY_PATTERN.matcher(input);
                StringBuffer decoded = new StringBuffer(input.length());
                while (matcher.find()) {
                    String entity = matcher.group(1);
                    String replacement;
                    if (StringUtils.isNotBlank(entity)) {
                        if (entity.startsWith("#x") || entity.startsWith("#X")) {
                            String hex = entity.substring(2);
                            int codePoint;
                            try {
                                codePoint = Integer.parseInt(hex, 16);
                            } catch (NumberFormatException e) {
                                // Malformed or overflowing numbers become -1, which
                                // isValidCodePoint rejects, so the entity is dropped; "&#x110000;"
                                // is also out of range and removed.
                                codePoint = -1;
                            }
                            replacement = Character.isValidCodePoint(codePoint)
                                    ? new String(Character.toChars(codePoint))
                                    : "";
                        } else if (entity.startsWith("#")) {
                            String dec = entity.substring(1);
                            int codePoint;
                            try {
                                // The pattern lets hex digits through here, so "&#1F;" fails to
                                // parse, becomes -1 and is dropped.
                                codePoint = Integer.parseInt(dec, 10);
                            } catch (NumberFormatException e) {
                                codePoint = -1;
                            }
                            replacement = Character.isValidCodePoint(codePoint)
                                    ? new String(Character.toChars(codePoint))
                                    : "";
                        } else {
                            // Other names such as "&copy;" are kept here and later become
                            // "&amp;copy;" in the escaping step.
                            replacement = switch (entity) {
                                case "amp" -> "&";
                                case "lt" -> "<";
                                case "gt" -> ">";
                                case "quot" -> "\"";
                                case "apos" -> "'";
                                case "nbsp" -> "\u00A0";
                                case "hellip" -> "…";
                                default -> "&" + entity + ";";
                            };
                        }
                    } else {
                        replacement = "&" + entity + ";";
                    }
                    // quoteReplacement keeps a '$' or '\' in decoded text, e.g. from "&#36;", from
                    // being read as a group reference.
                    matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
                }
                matcher.appendTail(decoded);
                input = decoded.toString();
            }
            // E.g. "&lt;b&gt;" decodes to "<b>" and comes back as "&lt;b&gt;", while "a&nbsp;b"
            // keeps a literal no-break space.
            input = escapeHtml(input);
        }
        return input;
    }

    /**
     * Returns the index of the closing '>' of the tag starting at tagStart, skipping quoted values, or -1.
     */
    public static int findTagEnd(int tagStart, String html) {
        // Zero means no quote is open; otherwise a '>' is ignored until that quote closes, so in
        // <a title="x>y"> the inner '>' is skipped, and an unclosed quote gives -1.
        char quote = 0;
        for (int i = tagStart + 1; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '>') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Strips width and height attributes from every opening tag with the given name.
     */
    public static String sanitizeNamedTags(String html, String tagName) {
        if (html == null || html.isEmpty()) {
            return html;
        }

        StringBuilder sanitized = new StringBuilder(html.length());
        int length = html.length();
        int pos = 0;

        // A '<' that doesn't open the wanted tag is copied alone and the scan resumes just after
        // it.
        while (pos < length) {
            int tagStart = html.indexOf('<', pos);
            if (tagStart < 0) {
                sanitized.append(html, pos, length);
                break;
            }

            sanitized.append(html, pos, tagStart);

            int nameStart = tagStart + 1;
            int htmlLength = html.length();

            while (nameStart < htmlLength && Character.isWhitespace(html.charAt(nameStart))) {
                nameStart++;
            }
            // '&&' binds before '||': a closing tag, too little text left, or a different name
            // (compared ignoring case, so "<IMG" matches "img") all skip this '<'.
            if (nameStart < htmlLength && html.charAt(nameStart) == '/' || nameStart + tagName.length() > htmlLength ||
                    !html.regionMatches(true, nameStart, tagName, 0, tagName.length())) {
                sanitized.append('<');
                pos = tagStart + 1;
                continue;
            }

            int nameEnd = nameStart + tagName.length();
            if (nameEnd >= htmlLength) {
                sanitized.append('<');
                pos = tagStart + 1;
                continue;
            }

            char boundary = html.charAt(nameEnd);
            // The name must end here, so for "img" the text "<imgx>" passes untouched.
            if (!Character.isWhitespace(boundary) && boundary != '>' && boundary != '/') {
                sanitized.append('<');
                pos = tagStart + 1;
                continue;
            }

            int tagEnd = findTagEnd(tagStart, html);
            // With no '>' outside quotes, the rest is copied verbatim and the scan stops.
            if (tagEnd < 0) {
                sanitized.append(html, tagStart, length);
                break;
            }

            String tag = html.substring(tagStart, tagEnd + 1);
            int firstTagChar = 1;
            while (firstTagChar < tag.length() && Character.isWhitespace(tag.charAt(firstTagChar))) {
                firstTagChar++;
            }
            if (firstTagChar < tag.length() && tag.charAt(firstTagChar) == '/') {
                sanitized.append(tag);
            } else {
                // E.g. <img width="10" src="a" height=5> becomes <img src="a">.
                sanitized.append(removeAttribute(removeAttribute(tag, "width"), "height"));
            }
            pos = tagEnd + 1;
        }

        return sanitized.toString();
    }

    public static String sanitize(String rawHtml) {
        String html = rawHtml;
        if (html == null || html.isEmpty()) {
            return html;
        }
        if (!TAG_PATTERN.matcher(html).find()) {
            return unescapeHtml(html);
        }
        // Comments go first, so a script tag inside a comment is removed with it and can't pair
        // with a closing tag after it.
        html = COMMENT_PATTERN.matcher(html).replaceAll("");
        html = SCRIPT_PATTERN.matcher(html).replaceAll("");
        html = STYLE_PATTERN.matcher(html).replaceAll("");
        html = IFRAME_PATTERN.matcher(html).replaceAll("");
        html = DANGEROUS_TAG_PATTERN.matcher(html).replaceAll("");
        html = EVENT_ATTRIBUTE_PATTERN.matcher(html).replaceAll("");
        html = SRCDOC_PATTERN.matcher(html).replaceAll("");

        Matcher matcher = URL_ATTRIBUTE_PATTERN.matcher(html);
        StringBuffer sanitized = new StringBuffer(html.length());
        while (matcher.find()) {
            String prefix = matcher.group(1);
            String value = matcher.group(2);
            String unquoted = value;
            // Only a matching pair of outer quotes is removed; bare values are checked as they
            // are.
            if (value != null && value.length() >= 2) {
                char first = value.charAt(0);
                char last = value.charAt(value.length() - 1);
                if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                    unquoted = value.substring(1, value.length() - 1);
                }
            }
            // Locale.ROOT keeps lowercasing independent of the default locale, and trim catches
            // spaces inside the quotes.
            String normalized = unquoted.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("javascript:") || normalized.startsWith("vbscript:") ||
                    normalized.startsWith("file:") || normalized.startsWith("content:") ||
                    normalized.startsWith("data:text/html") || normalized.startsWith("data:application/")) {
                // Drops the whole match: <a href="JavaScript:go()">x</a> becomes <a>x</a>.
                matcher.appendReplacement(sanitized, Matcher.quoteReplacement(""));
            } else {
                matcher.appendReplacement(sanitized, Matcher.quoteReplacement(prefix + value));
            }
        }
        matcher.appendTail(sanitized);
        return sanitized.toString();
    }

    /**
     * The name is quoted literally; the leading whitespace and the '=' right after the name keep
     * "width" from hitting "data-width" or "widths".
     */
    public static String removeAttribute(String tag, String attribute) {
        return Pattern.compile("\\s+" + Pattern.quote(attribute) + "\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE)
                .matcher(tag)
                .replaceAll("");
    }
}
