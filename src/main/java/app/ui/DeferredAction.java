/*
 * Shows the stored message on the host activity when run, so a caller can post or delay showing
 * it; kind 0 and every other kind do the same thing.
 */
package app.ui;

import app.ui4.BaseActivity;

public final class DeferredAction implements Runnable {
   public final int kind;
   public final BaseActivity host;
   public final MessageInfo item;

   public DeferredAction(BaseActivity host, MessageInfo item, int kind) {
      this.kind = kind;
      this.host = host;
      this.item = item;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         this.host.showMessage(this.item);
         break;
      default:
         this.host.showMessage(this.item);
      }

   }
}
