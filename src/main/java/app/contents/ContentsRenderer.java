/*
 * Writes the HTML pieces of a contents screen: item headings, inline style attributes for
 * background and padding, and image URLs, reading languages, themes and books through the reader
 * session. Text is localized against the current language read from
 * readerSettings.fontStore.cache, with fallbacks, and child items are filtered by that same
 * language. Image URLs are cached in resolvedLinks per filename, book and section, so each
 * combination is resolved once per renderer. resolveLinkTarget turns a reference link into a book
 * and section.
 */
package app.contents;

import app.captions.TranslationList;
import app.feed.CallbackAdapter;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.reader.BookPosition;
import app.reader.VideoShareCallbacks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.theme.KeyValueList;
import app.theme.PropertyEntry;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContentsRenderer extends BaseHtmlWriter {
   public final ReaderSession bookRegistry;
   public boolean isBookOpen;
   public boolean isReferenceOpen;
   public int depth;
   public CallbackAdapter currentPage;
   public VideoShareCallbacks callbacks;
   public ArrayList pendingItems;
   // Resolved URLs keyed by filename, book id and section
   public final HashMap resolvedLinks = new HashMap();

   public ContentsRenderer(ReaderSession handle) {
      super(0);
      this.bookRegistry = handle;
   }

   /**
    * Writes nothing when the item has neither title nor subtitle; otherwise a wrapping div with
    * class "contents-" + cssClassName + "-heading" (e.g. "contents-grid-heading") and an optional
    * id, then a title div and a subtitle div whose classes are built from that name, each with
    * tildes replaced.
    */
   public final void writeItemHeading(ContentsItem item, String cssClassName, String elementId) {
      if (item.hasTitle() || item.hasSubtitle()) {
         String headingClass = "contents-" + cssClassName + "-heading";
         StringBuilder sb = new StringBuilder();
         sb.append("<div class=\"");
         sb.append(headingClass);
         sb.append("\"");
         if (elementId != null) {
            sb.append(" id=\"");
            sb.append(elementId);
            sb.append("\"");
         }

         sb.append(">");
         this.writeLine(sb.toString());
         if (item.hasTitle()) {
            String titleText = this.getLocalizedText(item.title);
            sb = new StringBuilder();
            sb.append("<div class=\"");
            sb.append(TextFormat.concat(headingClass, "-title"));
            sb.append("\">");
            sb.append(this.replaceTildes(titleText));
            sb.append("</div>");
            this.writeLine(sb.toString());
         }

         if (item.hasSubtitle()) {
            String subtitleText = this.getLocalizedText(item.subtitle);
            sb = new StringBuilder();
            sb.append("<div class=\"");
            sb.append(TextFormat.concat(headingClass, "-subtitle"));
            sb.append("\">");
            sb.append(this.replaceTildes(subtitleText));
            sb.append("</div>");
            this.writeLine(sb.toString());
         }

         this.writeLine("</div>");
      }
   }

   public final String replaceTildes(String text) {
      return text.contains("~") ? text.replaceAll("~", spaceEntity) : text;
   }

   /**
    * Only reference links resolve to a book. For any other link type the handler carries a null
    * model and document.
    */
   public final BookPosition resolveLinkTarget(ContentsItem item) {
      BookModel model = null;
      BookDocument section = null;
      if (item.linkType == LinkType.LINK_TO_REFERENCE) {
         ScriptureReference reference = new ScriptureReference(item.linkTarget);
         // A reference with a prefix picks the book of that name; without one, the session's first
         // book is used.
         if (StringUtils.isNotBlank(reference.prefix)) {
            model = this.bookRegistry.findBookByName(reference.prefix);
         } else {
            model = this.bookRegistry.getFirstBook();
         }

         // The section lookup is skipped when no book was found, so document stays null.
         if (model != null) {
            String bookName = reference.book;
            section = model.sections.findNamed(bookName);
         }
      }

      // section is always null here; only model and document carry the result.
      BookPosition handler = new BookPosition(null, null, null);
      handler.model = model;
      handler.document = section;
      handler.section = null;
      return handler;
   }

   public final String resolveUrl(String filename, BookModel model, BookDocument section) {
      // Key joins filename, book id and page label with "|", empty where missing, e.g.
      // "cover.png|B1|" for a book with no section; the first URL computed for a key is reused
      // even if callbacks change later.
      String cacheKey = filename + "|" + (model != null ? model.getBookId() : "") + "|" + (section != null ? section.pageLabel : "");
      if (this.resolvedLinks.containsKey(cacheKey)) {
         return (String)this.resolvedLinks.get(cacheKey);
      } else {
         String imagePath = filename;
         // Without callbacks the filename is used as is; without a book or section it goes through
         // imagePath alone.
         if (this.callbacks != null) {
            if (model != null && section != null) {
               String bookImagePath = this.imagePath(filename);
               StringBuilder builder = new StringBuilder();
               builder.append("books/");
               builder.append(model.getBookId());
               builder.append("/");
               builder.append(section.pageLabel);
               builder.append("/");
               builder.append(filename);
               String sectionPath = builder.toString();
               // Prefer the shared image, then the section's own copy; otherwise keep the plain filename
               if (this.callbacks.fragment.getAppApplication().hasAsset(bookImagePath)) {
                  imagePath = bookImagePath;
               } else if (section.isBloomPlayer() && this.callbacks.fragment.getAppApplication().hasAsset(sectionPath)) {
                  imagePath = sectionPath;
               }
            } else {
               imagePath = this.imagePath(filename);
            }
         }

         String url = this.prefixBaseUrl(imagePath);
         this.resolvedLinks.put(cacheKey, url);
         return url;
      }
   }

   /**
    * Builds a style attribute with a leading space, e.g. ' style="background-color: inherit;
    * border-radius: 0; box-shadow: none; padding: 0;"', or "" when both background and padding
    * resolve to DEFAULT. Missing or unknown attribute values count as DEFAULT, which adds nothing.
    */
   public final String buildItemStyle(ContentsItem item) {
      StringBuilder sb = new StringBuilder();
      String background = item.getAttributes().getString("background", "");
      BackgroundStyle backgroundStyle = BackgroundStyle.DEFAULT;
      if (background != null) {
         backgroundStyle = (BackgroundStyle)BackgroundStyle.byValue.get(background);
      }

      if (backgroundStyle == null) {
         backgroundStyle = BackgroundStyle.DEFAULT;
      }

      switch (backgroundStyle) {
         case CUSTOM:
            // Theme colours come from the ContentsItemBlockRefColor list; an item attribute named
            // "background-" plus the lowercased theme key, e.g. "background-dark" for "Dark",
            // overrides the listed value.
            KeyValueList colorList = this.bookRegistry.readerSettings.fontRegistry.findLanguage("ContentsItemBlockRefColor");
            ArrayList<PropertyEntry> colors = new ArrayList();

            // Item-specific colour per theme, falling back to the configured default
            for (Object obj : colorList.entries) {
               PropertyEntry entry = (PropertyEntry)obj;
               String theme = entry.key;
               String value = item.getAttributes().getString("background-" + theme.toLowerCase(), "");
               if (StringUtils.isNotBlank(value)) {
                  colors.add(new PropertyEntry(theme, value));
               } else {
                  colors.add(new PropertyEntry(theme, entry.value));
               }
            }

            String themeName = this.bookRegistry.readerSettings.getPresetName();
            String color = "";

            // Walks themes in list order, keeping the last non-blank colour and stopping at the
            // active preset; e.g. Normal=#fff, Sepia blank, Dark=#000 with preset Sepia yields
            // #fff. If the preset is absent the last non-blank colour wins, and if all are blank
            // the rule is "background-color: ;".
            for (PropertyEntry entry : colors) {
               if (StringUtils.isNotBlank(entry.value)) {
                  color = entry.value;
               }

               if (entry.key.equals(themeName)) {
                  break;
               }
            }

            sb.append("background-color: ");
            sb.append(color);
            sb.append(";");
            break;
         case NONE:
            sb.append("background-color: inherit; border-radius: 0; box-shadow: none;");
      }

      String padding = item.getAttributes().getString("padding", "");
      BackgroundStyle paddingStyle = BackgroundStyle.DEFAULT;
      if (padding != null) {
         paddingStyle = (BackgroundStyle)BackgroundStyle.byValue.get(padding);
      }

      if (paddingStyle == null) {
         paddingStyle = BackgroundStyle.DEFAULT;
      }

      switch (paddingStyle) {
         case CUSTOM:
            // Missing sides read as 0, so padding "custom" with only padding-top=8 gives "padding:
            // 8px 0px 0px 0px;".
            StringBuilder paddingBuilder = new StringBuilder();
            paddingBuilder.append(" padding: ");
            paddingBuilder.append(item.getAttributes().getIntOr(0, "padding-top"));
            paddingBuilder.append("px ");
            paddingBuilder.append(item.getAttributes().getIntOr(0, "padding-right"));
            paddingBuilder.append("px ");
            paddingBuilder.append(item.getAttributes().getIntOr(0, "padding-bottom"));
            paddingBuilder.append("px ");
            paddingBuilder.append(item.getAttributes().getIntOr(0, "padding-left"));
            paddingBuilder.append("px;");
            sb.append(paddingBuilder.toString());
            break;
         case NONE:
            sb.append(" padding: 0;");
      }

      if (StringUtils.isNotBlank(sb.toString())) {
         StringBuilder builder = new StringBuilder();
         builder.append(" style=\"");
         builder.append(sb.toString());
         builder.append("\"");
         return builder.toString();
      } else {
         return "";
      }
   }

   public final String getLocalizedText(TranslationList prop) {
      // Tries the current language, then the "default" entry, then the first non-empty
      // translation; blank text at one step moves on to the next.
      String text = prop.getTextFor((String)this.bookRegistry.readerSettings.fontStore.cache);
      if (StringUtils.isBlank(text)) {
         int defaultIndex = TranslationList.DEFAULT_INDEX;
         text = prop.getTextFor("default");
      }

      return StringUtils.isBlank(text) ? prop.getFirstNonEmptyText() : text;
   }

   /**
    * Returns the item's direct children visible in the current language, in their order;
    * grandchildren are not examined.
    */
   public final ArrayList getItemsInLanguage(ContentsItem item) {
      ArrayList<ContentsItem> itemsInLanguage = new ArrayList();

      for (Object obj : item.getChildren()) {
         ContentsItem childItem = (ContentsItem)obj;
         if (childItem.isVisibleInLanguage((String)this.bookRegistry.readerSettings.fontStore.cache)) {
            itemsInLanguage.add(childItem);
         }
      }

      return itemsInLanguage;
   }
}
