/*
 * Decides whether a scripture reference is accepted by its book. Explicitly listed books are
 * accepted and excluded books are rejected. Any other book is accepted when its testament is in
 * testaments, which starts with OT and NT.
 */
package app.assistant;

import app.captions.SettingsList;
import app.captions.TranslationList;
import app.reader2.BibleBooks;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;

public final class ReferenceFilter {

   public boolean enabled = true;
   public final TranslationList title = new TranslationList();
   public final TranslationList names = new TranslationList();
   public final float scale = 0.7F;
   public final EnumSet<ReferenceLevel> levels = EnumSet.allOf(ReferenceLevel.class);
   public ArrayList<String> bookNames;
   public ArrayList<String> testaments = new ArrayList<>();
   public ArrayList<String> books;
   public ArrayList<String> excludedBooks;
   public String label = "";

   // constructor

   public ReferenceFilter() {
      super();
      new SettingsList();
      testaments.add("OT");
      testaments.add("NT");
      books = new ArrayList<>();
      excludedBooks = new ArrayList<>();
   }

   // public methods

   public boolean matches(ScriptureReference reference) {
      boolean result;
      if (enabled) {
         String book = reference.book;
         if (StringUtils.isNotBlank(book)) {
            if (books.contains(book)) {
               result = true;
            }
            else if (!excludedBooks.contains(book)) {
               // Removing "NT" from testaments rejects every unlisted book whose testament is NT.
               String testament = BibleBooks.getTestament(book);
               result = testaments.contains(testament);
            }
            else {
               result = false;
            }
         }
         else {
            result = false;
         }
         if (result) {
            return true;
         }
      }
      return false;
   }
}
