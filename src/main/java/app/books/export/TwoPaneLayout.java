/*
 * Renders the two-pane layout page as HTML through a PlanWriter: a translated title, then the
 * books in slotOne and slotTwo under subtitles 1 and 2, followed by the button script.
 */
package app.books.export;

import app.html.PaneMode;
import app.plan.PlanWriter;
import app.reader2.BookModel;
import app.util3.Translator;

public class TwoPaneLayout extends BaseLayoutFragment
{
  @Override
  public final int getCurrentSlot()
  {
    // Always 1, whatever the session, unlike the interlinear layout, which can report 2.
    return 1;
  }
  
  @Override
  public final PaneMode getLayoutMode()
  {
    return PaneMode.TWO_PANE;
  }
  
  @Override
  public final String buildHtml(PlanWriter plan)
  {
    BookModel bookPane1 = slotOne;
    BookModel bookPane2 = slotTwo;
    
    plan.begin();
    plan.writeLayoutPage();
    plan.openBody("layout");
    
    plan.writeLine("<div id=\"layout\">");
    plan.writeLine(plan.renderBlock("layout-title", null, Translator.INSTANCE.translate("Layout_Two_Pane")));
    
    // Items get ids 0 and 1 in page order, because each write increments after use.
    int scrollId = 0;
    
    plan.writeLine(plan.renderBlock("layout-subtitle layout-subtitle-first", null, "1"));
    plan.writeLayoutItem(scrollId++, bookPane1, null, false, false);
    
    plan.writeLine(plan.renderBlock("layout-subtitle", null, "2"));
    plan.writeLayoutItem(scrollId++, bookPane2, null, false, false);
    
    plan.writeLine("</div>");
    plan.writeLine("<script>");
    plan.writeButtonScript();
    plan.writeLine("</script>");
    plan.closeBody();
    plan.closeHtml();
    
    return plan.output.toString();
  }
}
