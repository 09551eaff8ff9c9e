/*
 * Pads a navigation fragment's view so its content stays clear of the system bars and the display
 * cutout. The left and right padding each take the larger of the bar inset and the cutout's safe
 * inset on that side. The bottom padding comes from the fragment's own getInsetBottom, and the top
 * padding is kept as it is. The insets are returned unconsumed.
 */
package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener2 implements OnApplyWindowInsetsListener {
   public final BaseNavigationFragment owner;

   public InsetsPaddingListener2(BaseNavigationFragment owner) {
      this.owner = owner;
   }

   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
      Insets barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();
      // With no cutout the safe insets count as 0, so the bar insets alone decide the padding.
      int cutoutLeft;
      if (cutout != null) {
         cutoutLeft = cutout.getSafeInsetLeft();
      } else {
         cutoutLeft = 0;
      }

      int cutoutRight;
      if (cutout != null) {
         cutoutRight = cutout.getSafeInsetRight();
      } else {
         cutoutRight = 0;
      }

      // Keep the content clear of both the system bars and any display cutout
      int left = Math.max(barInsets.left, cutoutLeft);
      // For example, a right bar inset of 0 and a right cutout safe inset of 80 give a right
      // padding of 80.
      int right = Math.max(barInsets.right, cutoutRight);
      BaseNavigationFragment owner = this.owner;
      // The bottom value is left to the fragment, which gets both the view and the insets, rather
      // than taken from the bar insets here.
      int bottom = owner.getInsetBottom(view, windowInsets);
      view.setPadding(left, view.getPaddingTop(), right, bottom);
      owner.getAppApplication().getSessionClient().getClass();
      return windowInsets;
   }
}
