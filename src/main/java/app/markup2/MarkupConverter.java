/*
 * Rewrites <char ...> and </char> tags in a string into backslash style markers and copies all
 * other text through unchanged. Open tags go onto two parallel stacks, one holding attribute lists
 * and one holding nested flags, so each </char> closes the most recent open tag. A style that is
 * already open further out gets a "+" prefix. For the styles w, rb and jmp, the other attributes
 * are written after a "|" just before the closing marker.
 */
package app.markup2;

import app.markup.AttributeList;
import app.markup.MarkupAttribute;

import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Converts char markup into USFM character markers.
public final class MarkupConverter {
    public final Pattern charPattern = Pattern.compile("<char (.*?)>|</char>");
    public final Pattern notePattern = Pattern.compile("<note (.*?)>(.*?)</note>");
    public final Pattern refPattern = Pattern.compile("<ref loc=\"(.*?)\".*?>(.*?)</ref>");
    public final Pattern versePattern = Pattern.compile("<verse number=\"([0-9]+\\w?(\\u200F?[\\-,\\u2011][0-9]+\\w?)*)\" style=\"([a-z]+)\".*?/>");
    public final Pattern verseEidPattern = Pattern.compile("<verse eid=\".*?\".*?/>");
    public final Pattern figurePattern = Pattern.compile("<figure (.*?)>(.*?)</figure>");
    public final Pattern unmatchedPattern = Pattern.compile("<unmatched (.*?)/>");

    /**
     * Replaces char tags with USFM markers; nested styles get a "+" prefix.
     */
    public final String convert(String urls) {
        Matcher charMatcher;
        charMatcher = this.charPattern.matcher(urls);
        StringBuffer result = new StringBuffer(urls.length());
        ArrayList<AttributeList> charAttributesList = new ArrayList<>();
        ArrayList<Boolean> charHandledList = new ArrayList<>();

        // Example: `<char style="wj">a<char style="wj">b</char></char>` becomes `\wj a\+wj
        // b\+wj*\wj*`. The inner open tag finds wj already on the stack, so it and its close get
        // "+".
        while (charMatcher.find()) {
            String content = "";
            if (!charMatcher.group(0).equals("</char>")) {
                AttributeList curAttributes = new AttributeList(charMatcher.group(1));
                String style = curAttributes.getValueOrNull("style");
                boolean handledChar = false;
                int i = 0;

                // Compares against every open tag, not just the innermost one, so a same-style
                // ancestor at any depth sets the "+" prefix.
                for (int charAttributesSize = charAttributesList.size(); i < charAttributesSize; ++i) {
                    Object obj = charAttributesList.get(i);
                    String otherStyle = ((AttributeList) obj).getValueOrNull("style");
                    if (style.equals(otherStyle)) {
                        handledChar = true;
                        break;
                    }
                }

                boolean closed = false;
                if (curAttributes.hasAttribute("closed")) {
                    String closedValue = curAttributes.getValueOrNull("closed");
                    closed = StringUtils.toBooleanOr(closedValue, false);
                }
                String open = "\\" + (handledChar ? "+" : "") + style + " ";
                if (closed) {
                    String close = "\\" + (handledChar ? "+" : "") + style + "*";
                    content = open;
                } else {
                    content = open;
                }

                // Both lists are pushed together and popped together, so index i in each always
                // refers to the same open tag.
                charAttributesList.add(curAttributes);
                charHandledList.add(handledChar);
            } else {
                AttributeList curAttributes = null;
                boolean handledChar = false;
                // A </char> with nothing open becomes an empty replacement, so stray close tags
                // are removed from the output.
                if (!charAttributesList.isEmpty()) {
                    int lastIndex = charAttributesList.size() - 1;
                    curAttributes = charAttributesList.get(lastIndex);
                    handledChar = charHandledList.get(lastIndex);
                    charAttributesList.remove(lastIndex);
                    charHandledList.remove(lastIndex);
                }

                if (curAttributes != null) {
                    String style = curAttributes.getValueOrNull("style");
                    // Example: `<char style="w" lemma="grace">grace</char>` gives `\w
                    // grace|lemma="grace"\w*`. The style attribute is skipped, and the rest follow
                    // in list order.
                    if (style.equals("w") || style.equals("rb") || style.equals("jmp")) {
                        content = "|";
                        int j = 0;
                        for (int size = curAttributes.size(); j < size; ++j) {
                            MarkupAttribute xa = (MarkupAttribute) curAttributes.get(j);
                            if (!xa.name.equals("style")) {
                                // The first attribute sits directly after "|", and each later one
                                // is preceded by a space.
                                if (!content.endsWith("|")) {
                                    content = content + " ";
                                }
                                content = content + xa.name + "=\"" + xa.value + "\"";
                            }
                        }
                    }

                    String close = "\\" + (handledChar ? "+" : "") + style + "*";
                    content = content + close;
                } else {
                    content = "";
                }
            }
            // quoteReplacement makes the backslashes in the markers literal text instead of
            // replacement-group syntax.
            charMatcher.appendReplacement(result, Matcher.quoteReplacement(content));
        }

        // Copies the text after the last tag, which the replacement loop never reaches.
        charMatcher.appendTail(result);
        return result.toString();
    }
}
