/*
 * A Runnable that carries a DownloadTask and an opcode to an ItemActionListener. UrlCallback
 * builds one with opcode 1 and runs it on the main thread once a download is found complete.
 */
package app.media2;

import app.download.DownloadTask;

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
    // Opcode 0 reports a failed download; every other value a finished one.
    switch (opcode) {
    case 0:
      handler.onReadingSelected(download);
      break;
    default:
      handler.onReadingChanged(download);
    }
  }
}
