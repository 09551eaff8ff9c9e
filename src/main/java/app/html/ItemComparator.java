/*
 * Orders objects in one of several ways chosen by kind: 2 uses natural ordering, 3 sorts Sections
 * by ascending level, 0 and 1 put longer strings first, and any other kind compares the first
 * integer StringUtils.parseFirstInt reads from each Label key.
 */
package app.html;

import java.util.Comparator;

import app.reader2.Section;
import app.util3.StringUtils;
import search.Label;

public final class ItemComparator
  implements Comparator
{
   public final int kind;

   public ItemComparator(int kind)
   {
      this.kind = kind;
   }

   @Override
   @SuppressWarnings("unchecked")
   public final int compare(Object a, Object b)
   {
      switch (kind)
      {
      case 2:
         return ((Comparable)a).compareTo(b);
      default:
         int x = StringUtils.parseFirstInt(((Label)a).key);
         int y = StringUtils.parseFirstInt(((Label)b).key);
         return (x > y) ? 1 :
                (x < y) ? -1 : 0;
      case 0:
         // E.g. "abc" against "a" gives compare(1, 3) = -1, so "abc" sorts first.
         return Integer.compare(((String)b).length(), ((String)a).length());
      case 3:
         x = ((Section)a).level;
         y = ((Section)b).level;
         return (x > y) ? 1 :
                (x < y) ? -1 : 0;
      case 1:
         String s = (String)a;
         String t = (String)b;
         return (s.length() > t.length()) ? -1 :
                (s.length() < t.length()) ?  1 : 0;
      }
   }
}
