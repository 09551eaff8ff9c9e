/*
 * Carries a target and an int and, depending on kind, passes the int on to a library callback or
 * reports progress in a message dialog. Kind 0 looks up the dialog fragment by the tag
 * "Fragment-Message" and reposts itself as kind 4 on the UI thread. Kind 4, which is also the
 * default, rounds the progress and runs an updateProgress script in the dialog's web view. Kinds 1
 * to 3 pass the int to a font callback, an audio renderer dispatcher and a side sheet state.
 */
package app.ui;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.feed.TextFormat;
import app.ui4.BaseActivity;

public final class DelayedTask implements Runnable {
   /**
    * Selects the branch in run; the cast applied to target depends on it.
    */
   public final int kind;
   public final Object target;
   public final int arg;

   public DelayedTask(Object target, int arg, int kind) {
      this.kind = kind;
      this.target = target;
      this.arg = arg;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         BaseActivity activity = (BaseActivity)this.target;
         Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
         MessageDialog dialog;
         if (fragment != null) {
            dialog = (MessageDialog)fragment;
         } else {
            dialog = null;
         }

         if (dialog != null) {
            // The same progress value goes on as kind 4, run on the UI thread. If no dialog with
            // that tag exists, the progress is dropped.
            activity.runOnUiThread(new DelayedTask(dialog, this.arg, 4));
            return;
         }
         break;
      case 1:
         ((ResourcesCompat.FontCallback)this.target).onFontRetrievalFailed(this.arg);
         return;
      case 2:
         ((AudioRendererEventListener.EventDispatcher)this.target).audioSessionIdChanged(this.arg);
         return;
      case 3:
         ((SideSheetBehavior)this.target).setState(this.arg);
         return;
      default:
         MessageDialog messageDialog = (MessageDialog)this.target;
         int progress = this.arg;
         // Progress is shown in steps of 5, with at least 5 once any progress exists
         int roundedProgress;
         // Examples: 3 gives 5, 7 gives round(1.4)*5 = 5, 8 gives round(1.6)*5 = 10, and 0 stays
         // 0. A negative value such as -3 gives round(-0.6)*5 = -5.
         if (progress > 0 && progress <= 5) {
            roundedProgress = 5;
         } else {
            roundedProgress = Math.round((float)progress / 5.0F) * 5;
         }

         messageDialog.webView.runScript(TextFormat.wrap(roundedProgress, "updateProgress(", ");"));
      }

   }
}
