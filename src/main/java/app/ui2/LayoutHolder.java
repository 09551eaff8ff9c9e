/*
 * Pairs a LinearLayout with a mutable int index that starts at 0.
 */
package app.ui2;

import android.widget.LinearLayout;

public final class LayoutHolder {
   public final LinearLayout container;
   public int index = 0;

   public LayoutHolder(LinearLayout container) {
      this.container = container;
   }
}
