/*
 * Two entries are equal when panel is the same constant and the names are equal. hashCode is 31 ×
 * hash(panel) + hash(name), so equal entries hash alike.
 */
package app.settings2;

import java.util.Objects;

public final class PanelEntry {
   public PanelType panel;
   public String name;

   @Override
   public boolean equals(Object o) {
       boolean result = false;
       if (o instanceof PanelEntry) {
           PanelEntry p = (PanelEntry) o;
           result = (panel == p.panel);
           if (result) {
               // This entry's name must be non-null; a null name on the other side just gives
               // false.
               result = name.equals(p.name);
           }
       }
       return result;
    }

   @Override
   public int hashCode() {
       return 31 * Objects.hashCode(panel) + Objects.hashCode(name);
   }
}
