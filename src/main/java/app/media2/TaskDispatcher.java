/*
 * A Runnable that carries a BookEntry and an opcode to one of four ItemActionListener methods.
 * DownloadCallback posts one with opcode 1 after a cancel, and handler is called without a null
 * check.
 */
package app.media2;

import app.util3.BookEntry;

public final class TaskDispatcher implements Runnable {
  public final int opcode;
  public final ItemActionListener handler;
  public final BookEntry download;

  public TaskDispatcher(ItemActionListener handler, BookEntry download, int opcode) {
    this.opcode = opcode;
    this.handler = handler;
    this.download = download;
  }
  public final void run() {
    // 0 failed, 1 cancelled, 2 progress; any other value, negatives included, reaches
    // onPlanDeleted (done).
    switch (opcode) {
    case 0:
      handler.onPlanOpened(download);
      break;
    case 1:
      handler.onPlanShared(download);
      break;
    case 2:
      handler.onPlanEdited(download);
      break;
    default:
      handler.onPlanDeleted(download);
    }
  }
}
