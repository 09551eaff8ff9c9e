package app.html;

import app.css.CssRule;
import app.css.Declarations;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.reader2.ReaderSession;
import app.util3.StringUtils;

public final class ReaderSettings
  extends BaseHtmlWriter
{
   public final boolean showGlossary,
                        groupTitles,
                        listSelect,
                        selectAvailable;

   public final ReaderSession session;
   /**
    * Sizes of the book selector page, in dp: the width available to the button grid, and the
    * width and height of the whole page (used to size the popup that shows it).
    */
   public int contentWidth;
   public int totalWidth;
   public int totalHeight;

   public ReaderSettings(ReaderSession session)
   {
      this.session = session;
      showGlossary = session.readerSettings.getSettings().getBoolean("book-show-glossary");
      groupTitles  = session.readerSettings.getSettings().getBoolean("book-group-titles");

      String selectMode = session.readerSettings.getSettings().getString("book-select", "");
      // A blank setting counts as "list". The "list" match ignores case.
      listSelect = StringUtils.isBlank(selectMode) || selectMode.equalsIgnoreCase("list");
      // Only an exact, case-sensitive "none" turns selection off. Blank or any other value keeps
      // it available.
      selectAvailable = StringUtils.isBlank(selectMode) || !selectMode.equals("none");
   }

   public static String concatOrdered(String a, String b, boolean isRTL)
   {
      // For right-to-left text, the two parts are joined in reverse order.
      return isRTL ? TextFormat.concat(b, a)
            : TextFormat.concat(a, b);
   }

   public static int readPageLimit(CssRule targetRule, String key)
   {
      int limit = StringUtils.parseFirstInt(((Declarations) targetRule.declarations).getValue(key));

      // fall back to 50 when the rule gives no positive value
      return (limit > 0) ? limit
            : 50;
   }

   public final boolean isRtlLayout()
   {
      // A layout direction of 1 means right-to-left. Missing settings read as 0, which means
      // left-to-right.
      return session.readerSettings.getSettings().getIntOr(0, "layout-direction") == 1;
   }
}
