/*
 * Reduces marker-tagged text, where a span runs from \name to \name*, to plain text, and builds
 * per-book CSS class names and style rules for HTML output. toPlainText applies its steps in a
 * fixed order: footnotes shrink to their keywords and cross references go first, then word, gloss,
 * figure and quotation spans are handled before the generic unwrapTags and the final start-marker
 * strip, which would otherwise remove the markers those steps look for. Step patterns are built on
 * first use and cached in instance fields.
 */
package app.html;

import app.captions.LanguageList;
import app.css.Declarations;
import app.css.StyleBuffer;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.markup.AttributeList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.settings2.ViewerSettings;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextFormatter
  extends BaseHtmlWriter
{
   /**
    * Matches a single marker: a backslash, an optional '+', a name starting with a lowercase
    * letter, then a space, a no-break space or '*'.
    */
   public static final Pattern markupPattern =
      Pattern.compile("\\\\(\\+?)([a-z][a-zA-Z0-9_]*)([ \u00A0]|\\*)");

   public Pattern tagPattern     = null;
   public Matcher wordMatcher;
   public Pattern crossRefPattern = null;
   public Pattern footnotePattern = null;
   public Pattern wordTagPattern  = null;
   public Pattern glossPattern    = null;
   public Pattern namedPattern    = null;
   public Pattern stripPattern    = null;
   public Pattern tokenPattern    = null;

   public TextFormatter()
   {
   }

   public TextFormatter(int mode)
   {
      super(mode);
   }

   public TextFormatter(ReaderSession session)
   {
      super(session, 1);
   }

   public static String classNameFor(String displayType,
                                     String bookId,
                                     String bookName)
   {
      String className;

      if (StringUtils.isNotBlank(bookId))
      {
         // E.g. displayType "verse" and bookId "7" give "verse verse-bc7"; a blank bookId leaves
         // just the display type.
         className = displayType + ' ' + displayType + "-bc" + bookId;
      }
      else
      {
         className = displayType;
      }

      if (StringUtils.isNotBlank(bookName))
      {
         // With bookName "GEN" a third class is added, so the example above becomes "verse
         // verse-bc7 verse-bc7-bkGEN".
         className = TextFormat.appendAll(new StringBuilder().append(className).
                                              append(' ').
                                              append(displayType).
                                              append("-bc").
                                              append(bookId),
                                          "-bk",
                                          bookName);
      }

      return className;
   }

   public final void addStyleRule(final String tagName,
                                  final LanguageList languages,
                                  final String language,
                                  final BookModel book,
                                  final BookDocument section,
                                  final ViewerSettings viewerSettings)
   {
      StyleBuffer sb;
      // Null when the font settings have no rule for this tag, which selects the fallback
      // declarations below.
      sb = viewerSettings.getFontSettings().findRule(tagName);

      // The selector is the tag name plus "-bc" and the book id, extended with "-bk" and the page
      // label when a section is given, e.g. "p-bc7-bkGEN".
      String className =
         TextFormat.concat(tagName, "-bc", book.getBookId());

      if (null != section)
      {
         className = TextFormat.concat(className, "-bk", section.pageLabel);
      }

      String line;

      if (null != sb)
      {
         line = ((Declarations) sb.declarations).render(languages, language, 1);
      }
      else
      {
         // The fallback uses the viewer's title as the font family and aligns by reading
         // direction, e.g. "font-family: X; text-align: right;" for right-to-left.
         line = "font-family: " + viewerSettings.title +
                ";";

         if (viewerSettings.isRightToLeft())
         {
            line = TextFormat.concat(line, " text-align: right;");
         }
         else
         {
            line = TextFormat.concat(line, " text-align: left;");
         }
      }

      writeLine(new StringBuilder(className).
                                 append(" { ").
                                 append(line).
                                 append(" }").
                                toString());
   }

   public final String toPlainText(String s)
   {
      //*** replace footnotes with their keywords ***
      s = extractKeywords(s);

      //*** remove cross references ***
      s = removeCrossRefs(s);
      String startTagName  = null;

      //*** remove words tags while preserving their contents ***
      if (s.contains("\\w") || s.contains("\\+w"))   // quick check before
      {                                              // running the regex
         if (null == wordTagPattern)
         {
            // Group 3 is the word, group 5 the attributes after '|', and the closing marker must
            // repeat the opening's optional '+' through \2, so "\w grace|strong=x\w*" becomes
            // "grace".
            wordTagPattern =
               compilePattern(
                  "(\\\\(\\+?)w )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2w\\*)");
         }

         Matcher matcher = wordTagPattern.matcher(s);
         StringBuffer sb = new StringBuffer(s.length());

         while (matcher.find())
         {
            startTagName = matcher.group(3);
            String replacement = (null != startTagName) ? startTagName
                  : "";
            matcher.appendReplacement(sb,
                                      Matcher.quoteReplacement(replacement));
         }

         matcher.appendTail(sb);
         s  = sb.toString();
      }

      //*** remove gloss tags, appending the glosses to the text ***
      if (s.contains("\\rb") || s.contains("\\+rb"))   // quick check before
      {                                                // running the regex
         if (null == glossPattern)
         {
            glossPattern =
               compilePattern(
                  "(\\\\(\\+?)rb )([\\s\\S]*?)(\\|([\\s\\S]*?))?(\\\\\\2rb\\*)");
         }

         Matcher matcher = glossPattern.matcher(s);
         StringBuffer sb = new StringBuffer(s.length());

         while (matcher.find())
         {
            String content;
            String gloss;

            if (null == matcher.group(3))
            {
               content = "";
            }
            else
            {
               content = matcher.group(3);
            }

            // The text after '|' (group 5, null when there is no '|') is parsed with "gloss" as
            // the second argument; the content is annotated only when a gloss attribute results,
            // otherwise the base text is kept bare.
            AttributeList a = new AttributeList(matcher.group(5), "gloss");

            if (a.hasAttribute("gloss"))
            {
               gloss = a.getValueOrNull("gloss");
               StringBuilder sb2 = new StringBuilder();

               if (gloss.contains(":"))
               {
                  // one gloss per character
                  int n = 0;

                  ArrayList glosses =
                     StringUtils.splitOn(gloss, ':', false);

                  // E.g. content "ABC" with gloss "a:b" gives "A(a)B(b)C"; glosses beyond the
                  // content's length are dropped and characters past the last gloss stay bare.
                  // Without ':' the whole gloss follows once, as "ABC(abc)".
                  for (int i = 0; i < content.length(); ++i)
                  {
                     sb2.append(content.charAt(i));
                     if (n < glosses.size())
                     {
                        gloss = (String) glosses.get(n++);
                        sb2.append("(").append(gloss).append(")");
                     }
                  }
               }
               else
               {
                  sb2.append(content).append("(").
                     append(gloss).append(")");
               }

               content = sb2.toString();
            }

            matcher.appendReplacement(
               sb, Matcher.quoteReplacement(content));
         }

         matcher.appendTail(sb);
         s  = sb.toString();
      }

      //*** remove figures ***
      if (s.contains("\\fig"))
      {
         // Non-greedy, so each figure is cut up to its own closing marker instead of also
         // swallowing the text between two figures.
         s = s.replaceAll("\\\\fig[\\s\\S]*?\\\\fig\\*",
                          "");
      }

      //*** remove quotations ***
      if (s.contains("\\rq"))
      {
         s = s.replaceAll("\\\\rq[\\s\\S]*?\\\\rq\\*",
                          "");
      }

      //*** remove enclosing tags while preserving contents ***
      s = unwrapTags(s);

      //*** remove remaining start markers ***
      if (s.contains("\\"))
      {
         // Removes a backslash, a run of lowercase letters, digits 1 to 5 or hyphens, and one
         // whitespace character, e.g. "\q1 " or "\p "; closing markers ending in '*' don't match.
         s = s.replaceAll("\\\\[a-z1-5-]+\\s", "");
      }

      //*** tildes become spaces ***
      return stripLinks(s).replace("~", " ");
   }

   public final String unwrapTags(String input)
   {
      if (wordMatcher == null)
      {
         wordMatcher = Pattern.compile(
            "\\\\(\\+?)([a-z][a-zA-Z0-9_]*)[ \\xA0]([\\s\\S]*?)?(?:\\\\\\1\\2\\*)").matcher("");
      }

      String s = input;

      // two passes to unwrap one level of nesting
      for (int n = 0; n < 2; ++n)
      {
         // Each pass removes one level: for "\add a \+nd b\+nd*\add*" the first pass matches the
         // outer pair, since the inner closing lacks "add", leaving "a \+nd b\+nd*", and the
         // second leaves "a b"; a third nesting level keeps its markers.
         wordMatcher.reset(s);
         StringBuffer sb = new StringBuffer(input.length());

         while (wordMatcher.find())
         {
            wordMatcher.appendReplacement(sb,
                                      Matcher.quoteReplacement(
                                         wordMatcher.group(3)));
         }

         wordMatcher.appendTail(sb);
         s  = sb.toString();
      }

      return s;
   }

   public final String removeCrossRefs(String s)
   {

      if (s.contains("\\x") || s.contains("\\ex"))
         {
            if (null == crossRefPattern)
            {
               // Matches the marker, a caller token and its space, the body lazily, then the
               // closing marker of the same kind through \2; e.g. "love\x + Jn 3:16\x*" becomes
               // "love".
               crossRefPattern =
                  compilePattern(
                     "(\\\\(x|ex)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\2\\*)");
            }

            Matcher matcher = crossRefPattern.matcher(s);
            StringBuffer sb = new StringBuffer(s.length());

            while (matcher.find())
            {
               String replacement = "";
               matcher.appendReplacement(sb,
                                         Matcher.quoteReplacement(
                                            replacement));
            }

            matcher.appendTail(sb);
            s  = sb.toString();
         }

      return s;
   }

   public final String extractKeywords(String s)
   {
      // The contains test also fires on \fig, but the pattern needs a space right after f or ef,
      // so figures are not matched.
      if (s.contains("\\f") ||
          s.contains("\\ef"))
      {
         //*** keep only the keyword part preceding each footnote ***
         if (null == footnotePattern)
         {
            // Group 1 is an optional "\k ... \k*" span directly before the footnote; group 4 holds
            // the footnote kind, so \f closes only with \f* and \ef with \ef*.
            footnotePattern =
               compilePattern(
                  "(\\\\k\\s+([\\S\\s\\xA0)]*?)\\\\k\\*)?(\\\\(f|ef)[ \\xA0])(\\S+[ \\xA0])([\\s\\S\\xA0]*?)(\\\\\\4\\*)");
         }

         Matcher matcher = footnotePattern.matcher(s);
         StringBuffer sb = new StringBuffer(s.length());

         while (matcher.find())
         {
            // Group 1 is kept whole, markers included: "\k grace\k*\f + note\f*" becomes "\k
            // grace\k*", which unwrapTags later reduces to "grace" in toPlainText; a footnote with
            // no keyword vanishes.
            String keywords = null == matcher.group(1) ? ""
                  : matcher.group(1);
            matcher.appendReplacement(sb,
                                      Matcher.quoteReplacement(keywords));
         }

         matcher.appendTail(sb);
         s  = sb.toString();
      }

      return s;
   }
}
