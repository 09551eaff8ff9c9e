/*
 * Builds contents data from XML parse events into the shared manager: top-level items go into
 * manager.cache, screens into manager.context, a title outside items and screens into
 * manager.holder, and global features into manager.listeners. onElementStart opens items, item
 * lists, screens and their parts, tracking the current item, screen, list and language;
 * onElementEnd stores text for title, subtitle, audio and image-filename and closes scopes.
 * endDocument turns a global show-references feature into a per-item show-reference attribute.
 */
package app.contents;

import app.assistant.ContentsRegistry;
import app.captions.SettingEntry;
import app.captions.SettingsList;
import app.captions.TranslationList;
import app.feed.ChapterShareManager;
import app.html.PaneMode;
import app.settings2.Pane;
import app.util3.StringUtils;
import xml.XmlElementHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public final class ContentsXmlHandler extends XmlElementHandler {
   public ChapterShareManager manager;
   public ContentsItemList currentItems;
   public ContentsItem currentItem;
   public ContentsItem parentItem;
   public ContentsScreen currentScreen;
   public String currentLang;

   @Override
   public void endDocument() {
      if (((SettingsList)this.manager.listeners).hasKey("show-references")) {
         boolean showReferences = ((SettingsList)this.manager.listeners).getBoolean("show-references");
         // Only top-level items are visited; children of carousels or grids are not.
         ArrayList items = (ContentsItemList)this.manager.cache;

         // Move the global setting onto each reference link item
         for (Object obj : items) {
            ContentsItem item = (ContentsItem)obj;
            if (item.linkType == LinkType.LINK_TO_REFERENCE) {
               item.getAttributes().setBoolean("show-reference", showReferences);
            }
         }

         // After copying, the global key is dropped from both the entry list and byKey, so the
         // value remains only on the items.
         SettingsList settings = (SettingsList)this.manager.listeners;
         SettingEntry entry = settings.find("show-references");
         if (entry != null) {
            settings.remove(entry);
            settings.byKey.remove("show-references");
         }
      }

   }

   @Override
   public void onElementEnd(String name, String text) {
      if (name.equals("contents-item")) {
         // Once the item closes, later title or feature elements fall to the screen or the global
         // scope.
         this.currentItem = null;
      } else if (name.equals("contents-items")) {
         // Closing a nested list returns to the top-level list; closing the top-level list leaves none
         this.currentItem = this.parentItem;
         this.currentItems = this.currentItem != null ? (ContentsItemList)this.manager.cache : null;
         this.parentItem = null;
      } else if (name.equals("contents-screen")) {
         this.currentScreen = null;
      } else if (name.equals("title")) {
         if (this.currentItem != null) {
            // Text goes to the innermost open scope: item, then screen, then the global title in
            // manager.holder, under whatever language the opening tag's lang attribute gave,
            // possibly null.
            this.currentItem.title.addTranslation(this.currentLang, text);
         } else if (this.currentScreen != null) {
            this.currentScreen.titleIndex.addTranslation(this.currentLang, text);
         } else {
            ((TranslationList)this.manager.holder).addTranslation(this.currentLang, text);
         }
      } else if (name.equals("subtitle")) {
         if (this.currentItem != null) {
            this.currentItem.subtitle.addTranslation(this.currentLang, text);
         }
      } else if (name.equals("audio")) {
         if (this.currentItem != null) {
            this.currentItem.audio.addTranslation(this.currentLang, text);
         }
      } else if (name.equals("image-filename") && this.currentItem != null) {
         this.currentItem.imageFilename = text;
      }

   }

   @Override
   public void onElementStart(String name, Attributes atts) {
      // Items are read only inside an open list and only when they carry an id; addWithUniqueId
      // may still rename the id if it repeats one in the same list, ignoring case.
      if (name.equals("contents-item") && this.currentItems != null) {
         String id = atts.getValue("id");
         if (id != null) {
            ContentsItem item = new ContentsItem(id);
            this.currentItems.addWithUniqueId(item);
            this.currentItem = item;
            String heading = atts.getValue("heading");
            // heading="true" marks the item HEADING, but a recognised type attribute overrides it;
            // an unknown type leaves the type unchanged.
            if (heading != null && StringUtils.toBooleanOr(heading, false)) {
               this.currentItem.type = ItemType.HEADING;
            }

            String type = atts.getValue("type");
            if (type != null) {
               ItemType t = (ItemType)ItemType.byValue.get(type);
               if (t != null) {
                  this.currentItem.type = t;
                  return;
               }
            }
         }
      } else if (name.equals("contents-items")) {
         // A list directly under contents targets the top-level items; one inside an item targets
         // that item's children and remembers the item as parentItem.
         if (this.currentElement().equals("contents")) {
            this.parentItem = null;
            this.currentItems = (ContentsItemList)this.manager.cache;
         } else if (this.currentItem != null) {
            this.parentItem = this.currentItem;
            this.currentItems = this.currentItem.getChildren();
         }
      } else {
         String value;
         if (name.equals("contents-screen")) {
            value = atts.getValue("id");
            if (value != null) {
               ContentsScreen screen = new ContentsScreen(value);
               ((ContentsRegistry)this.manager.context).addScreen(screen);
               this.currentScreen = screen;
            }
         } else if (name.equals("title")) {
            this.currentLang = atts.getValue("lang");
         } else if (name.equals("subtitle")) {
            this.currentLang = atts.getValue("lang");
         } else if (name.equals("audio")) {
            this.currentLang = atts.getValue("lang");
         } else if (name.equals("item") && this.currentScreen != null) {
            value = atts.getValue("id");
            if (value != null) {
               // Screen items refer to top-level items by id; the same object is added, so changes
               // made through the screen show in the top-level list too.
               ContentsItem found = ((ContentsItemList)this.manager.cache).findById(value);
               if (found != null) {
                  this.currentScreen.items.addWithUniqueId(found);
               }
            }
         } else if (name.equals("link")) {
            if (this.currentItem != null) {
               value = atts.getValue("type");
               String target = atts.getValue("target");
               String location = atts.getValue("location");
               if (value != null) {
                  // An unrecognised type stores null, as byValue has no entry for it.
                  this.currentItem.linkType = (LinkType)LinkType.byValue.get(value);
               }

               if (target != null) {
                  this.currentItem.linkTarget = target;
               }

               // A known location other than none forces LINK_TO_OTHER, overriding the type
               // attribute; location "none" only sets the screen type.
               if (location != null && ScreenType.byValue.get(location) != null) {
                  ContentsItem linkItem = this.currentItem;
                  ScreenType st = (ScreenType)ScreenType.byValue.get(location);
                  if (st != ScreenType.NONE) {
                     linkItem.linkType = LinkType.LINK_TO_OTHER;
                  }

                  linkItem.linkScreenType = st;
               }
            }
         } else if (name.equals("layout")) {
            if (this.currentItem != null) {
               PaneMode p = PaneMode.fromKey(atts.getValue("mode"));
               if (p != null) {
                  Pane layout = new Pane(p);
                  this.currentItem.layout = layout;
               }
            }
         } else if (name.equals("layout-collection")) {
            if (this.currentItem != null) {
               value = atts.getValue("id");
               // A collection is added only after a layout element has set the item's layout;
               // blank ids are ignored.
               if (StringUtils.isNotBlank(value) && this.currentItem.layout != null) {
                  this.currentItem.layout.items.addItem(value);
               }
            }
         } else if (name.equals("feature")) {
            String featureName = atts.getValue("name");
            String featureValue = atts.getValue("value");
            // Features attach to the innermost open scope: item attributes, then screen settings,
            // then global settings.
            if (featureName != null && featureValue != null) {
               if (this.currentItem != null) {
                  this.currentItem.getAttributes().putValue(featureName, featureValue);
               } else if (this.currentScreen != null) {
                  this.currentScreen.settings.putValue(featureName, featureValue);
               } else {
                  ((SettingsList)this.manager.listeners).putValue(featureName, featureValue);
               }
            }
         }
      }

   }
}
