/*
 * Cancels the given file-search task with cancel(true) when any dialog button is clicked,
 * whichever button it is; checkbox changes do nothing.
 */
package app.ui;

import app.captions.DialogButton;
import app.reader.FindFileTask;

public final class CancelOnUpdateListener implements MessageDialogListener {
   public final FindFileTask task;

   public CancelOnUpdateListener(FindFileTask task) {
      this.task = task;
   }

   public void onButtonClicked(DialogButton button) {
      this.task.cancel(true);
   }

   public void onCheckboxChanged(boolean checked) {
   }
}
