/*
 * Run to hide (kind 0) or show (any other kind) a navigation fragment's bottom bar. It then
 * updates the top divider and asks the fragment to request insets again after the change.
 */
package app.ui;

import android.view.View;

public final class VisibilityToggler implements Runnable {
   public final int kind;
   public final BaseNavigationFragment owner;

   public VisibilityToggler(BaseNavigationFragment owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         BaseNavigationFragment hidingFragment = this.owner;
         hidingFragment.bottomBar.setVisibility(View.GONE);
         hidingFragment.hideTopDividerIfEmpty();
         hidingFragment.requestInsets();
         break;
      default:
         BaseNavigationFragment showingFragment = this.owner;
         showingFragment.bottomBar.setVisibility(View.VISIBLE);
         // When the bar is shown, a fragment with a landscape container uses
         // hideTopDividerIfEmpty; any other fragment shows the divider.
         if (showingFragment.hasLandscapeContainer()) {
            showingFragment.hideTopDividerIfEmpty();
         } else {
            showingFragment.showTopDivider();
         }

         showingFragment.requestInsets();
      }

   }
}
