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
    // 0 selects, 1 changes, 2 updates; any other value, negatives included, reaches
    // onReadingCompleted.
    switch (opcode) {
    case 0:
      handler.onReadingSelected(download);
      break;
    case 1:
      handler.onReadingChanged(download);
      break;
    case 2:
      handler.onReadingUpdated(download);
      break;
    default:
      handler.onReadingCompleted(download);
    }
  }
}
