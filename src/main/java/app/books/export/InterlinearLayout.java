/*
 * Renders the verse-by-verse layout page as HTML through a PlanWriter, showing the books in
 * slotOne and slotTwo under numbered subtitles, plus slotThree when the plan's host session
 * reports many book layouts. getCurrentSlot applies the same check to the fragment's own book
 * context.
 */
package app.books.export;

import app.html.PaneMode;
import app.plan.PlanWriter;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.util3.Translator;

public class InterlinearLayout extends BaseLayoutFragment
{
  @Override
  public final int getCurrentSlot()
  {
    ReaderSession readerSession = getBookContext();
    
    // Returns 2 only when there is a session that has many book layouts; a null session gives 1.
    if (readerSession != null && readerSession.hasManyBookLayouts())
      return 2;
    
    return 1;
  }
  
  @Override
  public final PaneMode getLayoutMode()
  {
    return PaneMode.VERSE_BY_VERSE;
  }
  
  @Override
  public final String buildHtml(PlanWriter plan)
  {
    BookModel book1 = slotOne;
    BookModel book2 = slotTwo;
    BookModel book3 = slotThree;
    
    plan.begin();
    plan.writeLayoutPage();
    plan.openBody("layout");
    
    plan.writeLine("<div id=\"layout\">");
    plan.writeLine(plan.renderBlock("layout-title", null, Translator.INSTANCE.translate("Layout_Interlinear")));
    
    // Items get ids 0, 1 and, when a third slot is shown, 2, in page order, because each write
    // increments after use.
    int scrollId = 0;
    
    plan.writeLine(plan.renderBlock("layout-subtitle layout-subtitle-first", null, "1"));
    plan.writeLayoutItem(scrollId++, book1, null, false, false);
    
    plan.writeLine(plan.renderBlock("layout-subtitle", null, "2"));
    plan.writeLayoutItem(scrollId++, book2, null, false, false);
    
    if (plan.host.hasManyBookLayouts())
    {
      plan.writeLine(plan.renderBlock("layout-subtitle", null, "3"));
      plan.writeLayoutItem(scrollId++, book3, null, false, false);
    }
    
    plan.writeLine("</div>");
    plan.writeLine("<script>");
    plan.writeButtonScript();
    plan.writeLine("</script>");
    plan.closeBody();
    plan.closeHtml();
    
    return plan.output.toString();
  }
}
