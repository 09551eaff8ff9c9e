package app.media2;

import downloads.DownloadTask;

public final class ResultDispatcher implements Runnable {
			
  public final int opcode;
  public final ItemActionListener handler;
  public final DownloadTask download;

  public ResultDispatcher(ItemActionListener handler, DownloadTask download, int opcode) {
    this.opcode = opcode;
    this.handler = handler;
    this.download = download;
  }
  public final void run() {
    // Only opcode 0 deletes; every other value opens the plan for the same download.
    switch (opcode) {
    case 0:
      handler.onPlanDeleted(download);
      break;
    default:
      handler.onPlanOpened(download);
    }
  }
}
