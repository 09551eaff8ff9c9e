/*
 * Shows the single-pane layout page: a list of every book available for single-pane mode, with the
 * book in slotOne marked as selected. The page reports actions through URLs whose last segment is
 * I-, M- or R- followed by an index, and onPageLoaded turns these back into selecting a book,
 * showing its info, or deleting it. A deletion removes the book's files and drops it from the
 * session, panels, pane entries and reference filters. It then reloads the layout and refreshes
 * this fragment and its sibling layout fragments. resolveSlots sets slotOne to the first listed
 * book when no book is chosen.
 */
package app.books.export;

import app.assistant.ReferenceFilter;
import app.feed.ChapterShareManager;
import app.html.PaneMode;
import app.main.BaseReaderActivity2;
import app.plan.PlanWriter;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.settings2.Pane;
import app.settings2.PanelEntry;
import app.util3.StringUtils;
import app.util3.Translator;

import java.io.File;
import java.util.ArrayList;

public class SinglePaneLayout extends BaseLayoutFragment
{
  @Override
  public final PaneMode getLayoutMode()
  {
    return PaneMode.SINGLE_PANE;
  }
  
  @Override
  public final void onPageLoaded(String current)
  {
    // Only the last path segment matters: its prefix picks the action and the rest is parsed as
    // the index, so .../R-3 deletes the fourth listed book.
    String lastUrlPart = StringUtils.lastPathSegment(current);
    
    if (lastUrlPart.startsWith("I-"))
    {
      int selectedIndex = StringUtils.parseDigitsInt(lastUrlPart.substring(2));
      
      // Selecting only updates slotOne and the options menu; this method does not rebuild the
      // page.
      slotOne = (BookModel)getBookContext().getLayoutBooks(PaneMode.SINGLE_PANE, 0).get(selectedIndex);
      
      ((BaseReaderActivity2)layoutListener).supportInvalidateOptionsMenu();
    }
    else if (lastUrlPart.startsWith("M-"))
    {
      int selectedIndex = StringUtils.parseDigitsInt(lastUrlPart.substring(2));
      ArrayList<BookModel> books = getBookContext().getLayoutBooks(PaneMode.SINGLE_PANE, 0);
      
      // Info is shown only for a paginated, non-null book at an index within range; any other
      // index is ignored without notice.
      if (selectedIndex >= 0 && selectedIndex < books.size())
        if (books.get(selectedIndex) != null && books.get(selectedIndex).isPaginated())
          ((BaseReaderActivity2)layoutListener).showBibleInfo(books.get(selectedIndex));
    }
    else if (lastUrlPart.startsWith("R-"))
    {
      int selectedIndex = StringUtils.parseDigitsInt(lastUrlPart.substring(2));
      ArrayList<BookModel> books = getBookContext().getLayoutBooks(PaneMode.SINGLE_PANE, 0);
      
      if (selectedIndex >= 0 && selectedIndex < books.size())
      {
        BookModel bookToDelete = books.get(selectedIndex);
        
        // Only paginated books can be deleted; any other book leaves isSuccess false, and nothing
        // is refreshed.
        if (bookToDelete != null && bookToDelete.isPaginated())
        {
          ChapterShareManager shareManager = getPageCache().getResourceLoader();
          boolean isSuccess = false;
          
          if (bookToDelete.isPaginated())
          {
            // Deletes the book's files, then drops it from the session, the panes and the filters
            String bookPath = shareManager.buildChapterUrl(bookToDelete);
            
            if (StringUtils.isNotBlank(bookPath))
              ChapterShareManager.deleteRecursively(new File(bookPath));
            
            ReaderSession session = (ReaderSession)shareManager.source;
            // The rest of the cleanup runs only if the session actually held the book; remove
            // returns false otherwise.
            isSuccess = session.books.remove(bookToDelete);
            
            if (isSuccess)
            {
              // The index is rebuilt right after the book list changes, before the panels, panes
              // and filters are updated.
              session.rebuildBookIndex();
              ((ArrayList<?>)session.getPanels()).remove(bookToDelete);
              
              for (Pane pane : session.readerSettings.panelModes)
              {
                // Pane entries refer to books by name, which is compared with the book id; blank
                // names never match.
                String bookId = bookToDelete.getBookId();
                // Matches are collected first and removed after the loop, because removing from
                // pane.items during the for-each would throw ConcurrentModificationException.
                ArrayList<PanelEntry> entriesToRemove = new ArrayList<PanelEntry>();
                
                for (Object item : pane.items)
                {
                  PanelEntry entry = (PanelEntry) item;
                  String entryBookId = entry.name;
                  
                  if (StringUtils.isNotBlank(entryBookId) && entryBookId.equals(bookId))
                    entriesToRemove.add(entry);
                }
                
                pane.items.removeAll(entriesToRemove);
              }
              
              for (Object filterItem : session.getAssistant().filters)
              {
                ReferenceFilter filter = (ReferenceFilter) filterItem;
                ArrayList<?> filterBooks = filter.books;
                
                // Filters with no books are left as they are; any other filter loses the deleted
                // book if it held it.
                if (filterBooks != null && !filterBooks.isEmpty())
                {
                  if (filter.books == null)
                    filter.books = new ArrayList<>();
                  
                  filter.books.remove(bookToDelete);
                }
              }
              
              // If the deletion emptied the panels while books remain, the first remaining book is
              // placed in the first panel.
              if (((ArrayList<?>)session.getPanels()).isEmpty() && !session.books.isEmpty())
                session.setFirstPanelBook(session.books.get(0));
              
              // The layout is reloaded only after every list has been updated.
              session.reloadCurrentLayout();
            }
          }
          
          if (isSuccess)
          {
            // A deleted selected book is cleared from slotOne, so the next resolveSlots falls back
            // to the first remaining book.
            if (bookToDelete == slotOne)
              slotOne = null;
            
            // The sibling layout fragments are refreshed so that none keeps showing the deleted
            // book; the parent, the adapter and any of the fragments may be null.
            LayoutTabsFragment parentFragment = ((BaseReaderActivity2)layoutListener).getLayoutFragment();
            
            if (parentFragment != null)
            {
              LayoutPagerAdapter pagerAdapter = parentFragment.pagerAdapter;
              
              if (pagerAdapter != null)
              {
                if (pagerAdapter.singlePaneFragment != null)
                  pagerAdapter.singlePaneFragment.refresh();
                
                if (pagerAdapter.twoPaneFragment != null)
                  pagerAdapter.twoPaneFragment.refresh();
                
                if (pagerAdapter.verseByVerseFragment != null)
                  pagerAdapter.verseByVerseFragment.refresh();
                
                if (parentFragment.listener != null)
                  ((BaseReaderActivity2)parentFragment.listener).supportInvalidateOptionsMenu();
              }
            }
            
            // This fragment refreshes last, after its slot has been cleared.
            refresh();
          }
        }
      }
    }
  }
    
  @Override
  public final void resolveSlots()
  {
    // The base resolution runs first; slotOne is then set only while still null, and it stays null
    // if no books are listed.
    super.resolveSlots();
    
    if (slotOne == null)
    {
      ArrayList<BookModel> books = getBookContext().getLayoutBooks(PaneMode.SINGLE_PANE, 0);
      
      if (!books.isEmpty())
        slotOne = books.get(0);
    }
  }
  
  @Override
  public final String buildHtml(PlanWriter plan)
  {
    BookModel selectedBook = slotOne;
    ReaderSession source = plan.host;
    
    plan.begin();
    plan.writeLayoutPage();
    plan.openBody("layout");
    
    plan.writeLine("<div id=\"layout\">");
    
    int count = 0;
    ArrayList<Pane> panes = source.readerSettings.panelModes;
    
    for (Pane pane : panes)
      if (pane.visible)
        count++;
    
    // The title is written only when more than one pane is visible, so two visible panes out of
    // three show it and one does not.
    if (count > 1)
      plan.writeLine(plan.renderBlock("layout-title", null, Translator.INSTANCE.translate("Layout_Single_Pane")));
    
    ArrayList<BookModel> books = source.getLayoutBooks(PaneMode.SINGLE_PANE, 0);
    int index = 0;
    
    for (BookModel book : books)
    {
      // Each book's list position is its index here, matching the order onPageLoaded reads back
      // from getLayoutBooks.
      plan.writeLayoutItem(index, book, selectedBook, true, true);
      index++;
    }
    
    plan.writeLine("</div>");
    plan.writeLine("<script>");
    // ensureSelectedItemVisible scrolls just enough to bring the selected item inside a 16-pixel
    // margin at the top or bottom; it runs 50 ms after the script loads.
    plan.writeLine("function ensureSelectedItemVisible() {");
    plan.writeLine("    var el = document.querySelector('.layout-item-selected');");
    plan.writeLine("    if (el) {");
    plan.writeLine("        var rect = el.getBoundingClientRect();");
    plan.writeLine("        var topPadding = 16;");
    plan.writeLine("        var bottomPadding = 16;");
    plan.writeLine("        if (rect.top < topPadding) {");
    plan.writeLine("            window.scrollBy(0, rect.top - topPadding);");
    plan.writeLine("        }");
    plan.writeLine("        else if (rect.bottom > window.innerHeight - bottomPadding) {");
    plan.writeLine("            window.scrollBy(0, rect.bottom - window.innerHeight + bottomPadding);");
    plan.writeLine("        }");
    plan.writeLine("    }");
    plan.writeLine("}");
    plan.writeLine("");
    // Item blocks are found by the id bc plus the index and menus by menu- plus the index;
    // closeDropdownMenus recovers the index by dropping the five-character menu- prefix.
    plan.writeLine("function setMenuOpenState(id, isOpen) {");
    plan.writeLine("    var block = document.getElementById('bc' + id);");
    plan.writeLine("    if (block) {");
    plan.writeLine("        block.className = block.className.replace(' layout-item-menu-open', '');");
    plan.writeLine("        if (isOpen) {");
    plan.writeLine("            block.className = block.className + ' layout-item-menu-open';");
    plan.writeLine("        }");
    plan.writeLine("    }");
    plan.writeLine("}");
    plan.writeLine("");
    plan.writeLine("function onShowDropdownMenu(event, id) {");
    // Stopping propagation keeps the document click handler from closing the menu again right
    // after it opens.
    plan.writeLine("    if (event) { event.stopPropagation(); }");
    plan.writeLine("    var el = document.getElementById('menu-' + id);");
    // isOpen is read before all menus close, so clicking an open menu's button closes it, and
    // clicking a closed one opens only that menu.
    plan.writeLine("    var isOpen = (el.className.indexOf('show') > 0);");
    plan.writeLine("    closeDropdownMenus();");
    plan.writeLine("    if (!isOpen) {");
    plan.writeLine("        el.className = 'layout-dropdown-content layout-popup-menu show';");
    plan.writeLine("        setMenuOpenState(id, true);");
    plan.writeLine("    }");
    plan.writeLine("}");
    plan.writeLine("");
    plan.writeLine("function onDropdownMenuItemClick(event) {");
    plan.writeLine("    if (event) { event.stopPropagation(); }");
    plan.writeLine("    closeDropdownMenus();");
    plan.writeLine("}");
    plan.writeLine("");
    plan.writeLine("function closeDropdownMenus() {");
    plan.writeLine("    var dropdowns = document.getElementsByClassName('layout-dropdown-content');");
    plan.writeLine("    for (var i = 0; i < dropdowns.length; i++) {");
    plan.writeLine("        dropdowns[i].className = 'layout-dropdown-content layout-popup-menu';");
    plan.writeLine("        setMenuOpenState(dropdowns[i].id.substring(5), false);");
    plan.writeLine("    }");
    plan.writeLine("}");
    plan.writeLine("");
    plan.writeLine("document.onclick = function() {");
    plan.writeLine("    closeDropdownMenus();");
    plan.writeLine("};");
    plan.writeLine("");
    plan.writeLine("window.setTimeout(ensureSelectedItemVisible, 50);");
    plan.writeLine("");
    // onClickItem walks up to the nearest element with an id, takes the index after its two-letter
    // prefix, marks only that item as selected and navigates to I- plus the index, which
    // onPageLoaded handles.
    plan.writeLine("function onClickItem(e) {");
    plan.writeLine("    var target = e.target;");
    plan.writeLine("    while (target.id == '') { target = target.parentNode; }");
    plan.writeLine("    index = target.id.substring(2);");
    plan.writeLine("    els = document.getElementsByClassName('layout-item-block');");
    plan.writeLine("");
    plan.writeLine("    for (var i = 0; i < els.length; i++) {");
    plan.writeLine("        isSelected = (i == index);");
    plan.writeLine("        changeItem(i, isSelected);");
    plan.writeLine("    }");
    plan.writeLine("    window.location.href = 'I-' + index;");
    plan.writeLine("}");
    plan.writeLine("");
    plan.writeLine("function changeItem(index, value) {");
    plan.writeLine("    var el = document.getElementById('bc' + index)");
    plan.writeLine("    if (value) {");
    plan.writeLine("        el.className = 'layout-item-block layout-item-selected';");
    plan.writeLine("    }");
    plan.writeLine("    else {");
    plan.writeLine("        el.className = 'layout-item-block';");
    plan.writeLine("    }");
    plan.writeLine("}");
    
    plan.writeLine("");
    // The plan writer's shared script follows the page's own functions inside the same script
    // element.
    plan.writeScript();
    
    plan.writeLine("</script>");
    plan.closeBody();
    plan.closeHtml();
    
    return plan.output.toString();
  }
}
