/*
 * Holds one entry of a contents menu: localized title, subtitle and audio, an image, a link and a
 * free-form attribute list that drives layout, styling and language filtering. The attribute and
 * child lists are created on first use, so getAttributes and getChildren never return null even
 * while the fields are null, and equals treats a null list like an empty one.
 */
package app.contents;

import app.captions.SettingsList;
import app.captions.TranslationList;
import app.settings2.Pane;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class ContentsItem {
   public String id;
   public ItemType type;
   public final TranslationList title;
   public final TranslationList subtitle;
   public final TranslationList audio;
   public String imageFilename;
   public LinkType linkType;
   public ScreenType linkScreenType;
   public String linkTarget;
   public Pane layout;
   /**
    * Nested items for carousels and grids; stays null until getChildren creates it or a caller
    * assigns it.
    */
   public ContentsItemList children;
   public SettingsList attributes;

   public ContentsItem(String id) {
      this.id = id;
      this.type = ItemType.DEFAULT;
      this.title = new TranslationList();
      this.subtitle = new TranslationList();
      this.audio = new TranslationList();
      this.linkType = LinkType.NONE;
      this.linkScreenType = ScreenType.NONE;
      this.attributes = null;
   }

   public SettingsList getAttributes() {
      if (this.attributes == null) {
         this.attributes = new SettingsList();
      }

      return this.attributes;
   }

   public ItemLayout getLayout() {
      ItemLayout layout = ItemLayout.IMAGE_LEFT_TEXT_RIGHT;
      String val = this.getAttributes().getString("layout", "");
      if (val != null) {
         layout = (ItemLayout)ItemLayout.byValue.get(val);
      }

      // An unknown attribute value, such as "grid", has no entry in byValue and falls back to
      // image-left-text-right, the same as a missing one.
      if (layout == null) {
         layout = ItemLayout.IMAGE_LEFT_TEXT_RIGHT;
      }

      return layout;
   }

   public ContentsItemList getChildren() {
      if (this.children == null) {
         this.children = new ContentsItemList();
      }

      return this.children;
   }

   public boolean hasSubtitle() {
      return this.subtitle != null && this.subtitle.hasText();
   }

   public boolean hasTitle() {
      return !this.title.isEmpty();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (this.getClass() != obj.getClass()) {
         return false;
      } else {
         ContentsItem rhs = (ContentsItem)obj;
         // Ids compare without case, and a null attribute or child list compares equal to an empty
         // one, so an item whose getAttributes was called but left empty still equals an untouched
         // copy.
         return this.id.equalsIgnoreCase(rhs.id) && this.type == rhs.type && Objects.equals(this.title, rhs.title) && Objects.equals(this.subtitle, rhs.subtitle) && Objects.equals(this.audio, rhs.audio) && Objects.equals(this.imageFilename, rhs.imageFilename) && this.linkType == rhs.linkType && this.linkScreenType == rhs.linkScreenType && Objects.equals(this.linkTarget, rhs.linkTarget) && Objects.equals(this.layout, rhs.layout) && Objects.equals(this.attributes != null ? this.attributes : new SettingsList(), rhs.attributes != null ? rhs.attributes : new SettingsList()) && Objects.equals(this.children != null ? this.children : new ContentsItemList(), rhs.children != null ? rhs.children : new ContentsItemList());
      }
   }

   /**
    * Returns true when there is no interface-languages attribute, or when lang matches one of its
    * comma-separated entries ignoring case and spaces, e.g. "en, FR" shows for "fr". If the
    * attribute exists but lists nothing usable, or lang is blank, the item is hidden. Calling it
    * creates the attribute list as a side effect.
    */
   public boolean isVisibleInLanguage(String lang) {
      boolean hasLanguageSetting = this.getAttributes().hasKey("interface-languages");
      boolean isNotFiltered = !hasLanguageSetting;
      ArrayList<String> languages = new ArrayList();
      String langSetting = this.getAttributes().getString("interface-languages", "");
      if (StringUtils.isNotBlank(langSetting)) {
         for (String part : langSetting.split(",")) {
            String l = part.trim();
            if (StringUtils.isNotBlank(l)) {
               languages.add(l);
            }
         }
      }

      if (hasLanguageSetting && !languages.isEmpty() && StringUtils.isNotBlank(lang)) {
         for (String language : languages) {
            if (language.equalsIgnoreCase(lang)) {
               return true;
            }
         }

         return false;
      } else {
         return isNotFiltered;
      }
   }
}
