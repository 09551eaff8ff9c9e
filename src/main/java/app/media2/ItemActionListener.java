/*
 * A callback interface with four methods that take a BookEntry and two that take a DownloadTask,
 * so an implementer can react to each item or task event.
 */
package app.media2;

import app.download.DownloadTask;
import app.util3.BookEntry;

public interface ItemActionListener {

  void onPlanOpened(BookEntry item);

  void onPlanDeleted(BookEntry item);

  void onPlanEdited(BookEntry item);

  void onPlanShared(BookEntry item);

  void onReadingSelected(DownloadTask task);

  void onReadingChanged(DownloadTask task);

}
