package app.html;

import app.markup.AttributeList;
import app.network2.Provider;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSettingsBase;
import app.util3.StringUtils;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts usfm markup to html.
 */
public final class HtmlRenderer extends TextFormatter {
	public BookDocument currentVerse = null;
	public BookModel currentBook = null;
	public String anchorPrefix;
	public String anchorSuffix;
	public String crossrefCallerSymbol;
	public String closeTag;

	public static final Map ALIASES;

	public final String renderFootnotes(
		ReaderSettingsBase rendererOptions,
		Provider resourceProvider,
		BookModel bookInfo,
		Pattern footnoteRex,
		String callerSymbol,
		RenderContext verse
	) {
		String footnoteText = rendererOptions.b;
		Matcher bodyMatcher = footnoteRex.matcher(footnoteText);
		StringBuffer out = new StringBuffer(footnoteText.length());
		BookModel oldBookInfo = currentBook;
		currentBook = bookInfo;
		loadSettings(bookInfo, null);
		out.append(openTag("footnote-p", null));
		String lastTag = "";
		while (bodyMatcher.find()) {
			String tag = bodyMatcher.group(1);
			String body = bodyMatcher.group(2);
			if (tag.endsWith("*")) { // closing marker: the caller symbol takes the tag's place
				tag = callerSymbol;
			} else {
				if (body.startsWith(" ") || body.startsWith("\u00a0")) {
					body = body.substring(1); //remove first space after tag
				}
				if (tag.equals("xt") || tag.equals("+xt")) {
					// Wrapping the body in \xt ... \xt* lets the cross-reference pattern match it
					// as a single reference.
					String content = "\\xt " + body + "\\xt*";
					String oldSep = this.anchorPrefix;
					setChapterVerseSeparator(pickDecimalSeparator(content, oldSep));
					if (this.crossrefPattern == null) {
						this.crossrefPattern =
							compilePattern("\\\\(\\+?)xt[ \\xA0]([\\s\\S\\xA0]*?)(?:\\|([\\s\\S]*?))?\\\\\\1xt\\*");
					}
					final Matcher bodyRex = this.crossrefPattern.matcher(content);
					final StringBuffer sb = new StringBuffer(body.length());
					while (bodyRex.find()) {
						final String text = bodyRex.group(2); /* find reference, e.g. \+xt...\+xt* */
						final String parm = bodyRex.group(3); /* parameter field */
						final AttributeList attrs = new AttributeList(parm, "link-href");
						final String href = attrs.getValueOrNull("link-href");
						String reference = StringUtils.isNotBlank(href) ? href : text;
						String dcAnchor = StringUtils.isNotBlank(href) ? text : null;
						String savedP = this.anchorPrefix, savedS = this.anchorSuffix;
						// An explicit link-href is parsed with fixed ":" and "-" separators, and
						// the visible text becomes the anchor.
						if (StringUtils.isNotBlank(href)) {
							setChapterVerseSeparator(":");
							setVerseRangeSeparator("-");
						} else {
							setChapterVerseSeparator(pickDecimalSeparator(reference, savedP));
						}
						// Quoted so "$" or "\" in the generated HTML is not read as a group
						// reference.
						bodyRex.appendReplacement(sb, Matcher.quoteReplacement(
							processScriptureRefs(reference, resourceProvider, bookInfo, rendererOptions.c, dcAnchor)
						));
						// Restored after each match so the next reference starts from the
						// footnote-level separators.
						setChapterVerseSeparator(savedP);
						setVerseRangeSeparator(savedS);
					}
					bodyRex.appendTail(sb);
					body = sb.toString();
					setChapterVerseSeparator(oldSep);
				} else {
					body = renderMarkup(bookInfo, currentVerse, body, resourceProvider, verse);
				}
			}
			String replacement;
			// A \fp marker starts a new footnote paragraph by closing the open div and opening
			// another. Its text keeps the style of the previous tag, which is "" if no tag came
			// before.
			if (tag.equals("fp")) {
				replacement = "</div>" + openTag("footnote-p", null) + makeSpan(lastTag, body);
			} else {
				replacement = makeSpan(tag, body);
				lastTag = tag;
			}
			bodyMatcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		bodyMatcher.appendTail(out);
		// Closes the footnote-p div opened before the loop.
		out.append("</div>");
		currentBook = oldBookInfo;
		return out.toString();
	}
}
