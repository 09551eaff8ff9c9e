/*
 * Rebuilds the host activity's options menu each time the owning LayoutTabsFragment's pager
 * selects a page, and does nothing while its listener is null.
 */
package app.books.export;

import androidx.viewpager.widget.ViewPager;

import app.main.BaseReaderActivity2;

public final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
   public final LayoutTabsFragment owner;

   public PageChangeListener(LayoutTabsFragment owner) {
      this.owner = owner;
   }

   @Override
   public void onPageSelected(int position) {
      if (this.owner.listener != null) {
         ( (BaseReaderActivity2)this.owner.listener).supportInvalidateOptionsMenu();
      }

   }
}
