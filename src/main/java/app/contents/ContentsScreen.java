/*
 * A contents screen: its id, localized title, the items it shows and its own settings. findItem
 * maps a flat position to an item by counting only items visible in the given language: default,
 * heading and verse-of-the-day items count once, carousels and grids count each visible child
 * instead of themselves, and other types count nothing.
 */
package app.contents;

import app.captions.SettingsList;
import app.captions.TranslationList;

public final class ContentsScreen {
   public String contentsId;
   public final TranslationList titleIndex;
   public final ContentsItemList items;
   public final SettingsList settings;

   public ContentsScreen(String id) {
      this.contentsId = id;
      this.titleIndex = new TranslationList();
      this.items = new ContentsItemList();
      this.settings = new SettingsList();
   }

   public ContentsItem findItem(int itemIndex, String lang) {
      ContentsItem item = null;
      int itemNum = 0;

      for (Object obj : this.items) {
         ContentsItem descItem = (ContentsItem)obj;
         if (!descItem.isVisibleInLanguage(lang)) {
            continue;
         }

         // With visible items [heading, grid with children a and b, default], index 0 is the
         // heading, 1 is a, 2 is b and 3 the default item; an index past the end returns null.
         switch (descItem.type) {
            case DEFAULT:
            case HEADING:
            case VERSE_OF_THE_DAY:
               if (itemNum == itemIndex) {
                  item = descItem;
               }

               ++itemNum;
               break;
            case CAROUSEL:
            case GRID:
               // Each visible child of a carousel or grid counts as a separate item
               for (Object child : descItem.getChildren()) {
                  ContentsItem subItem = (ContentsItem)child;
                  if (subItem.isVisibleInLanguage(lang)) {
                     if (itemNum == itemIndex) {
                        item = subItem;
                     }

                     ++itemNum;
                  }
               }
               break;
            default:
               break;
         }

         if (item != null) {
            break;
         }
      }

      return item;
   }
}
