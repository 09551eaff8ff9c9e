/*
 * Reacts to download events for a DownloadFragment by updating item states and sending script
 * strings to its page through postToHandler. Per-item events look up the page item for an entry,
 * take its index in the fragment's items list and post an update for that row. onResult starts
 * downloads. With a connection, it turns ticked pending items into download tasks, marks their
 * rows as waiting, clears the ticks and appends the tasks to the download manager's queue. Without
 * a connection, it shows a dialog.
 */
package app.reader;

import app.ui.BaseNavigationFragment;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.feed.TaggedCallback;
import app.util3.BookEntry;
import app.util3.StringUtils;
import app.util3.Translator;
import app.download.ui.DownloadItem;
import app.download.ui.DownloadItemsHtml;
import app.media2.AudioDownloadManager;
import app.media2.ItemActionListener;
import app.network.ResultCallback;
import app.download.DownloadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadListener implements ItemActionListener, ResultCallback {
    public final DownloadFragment fragment;

    public DownloadListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public void onPlanOpened(BookEntry bookEntry) {
        BaseNavigationFragment baseFragment = this.fragment;
        // Posts to the fragment's main handler instead of acting on the calling thread;
        // onReadingSelected does the same with a task.
        baseFragment.mainHandler.post(new com.google.common.util.concurrent.z_2(6, baseFragment, bookEntry, false));
    }

    @Override
    public void onPlanDeleted(BookEntry bookEntry) {
        DownloadFragment downloadFragment = this.fragment;
        DownloadItemsHtml downloadItemsHtml = downloadFragment.pageBuilder;
        if (downloadItemsHtml != null) {
            DownloadItem findItemFor = downloadItemsHtml.findItemFor(bookEntry);
            if (findItemFor != null) {
                int indexOf = downloadFragment.items.indexOf(findItemFor);
                downloadFragment.postToHandler(downloadFragment.pageBuilder.getUpdateScript(findItemFor, indexOf));
            }
        }
        // Runs even when there is no page builder or matching item.
        downloadFragment.notifyDataChanged();
    }

    @Override
    public void onPlanEdited(BookEntry bookEntry) {
        DownloadFragment downloadFragment = this.fragment;
        DownloadItemsHtml downloadItemsHtml = downloadFragment.pageBuilder;
        if (downloadItemsHtml != null) {
            DownloadItem findItemFor = downloadItemsHtml.findItemFor(bookEntry);
            if (findItemFor != null) {
                // Marks the item as state 5 and copies the entry's progress before the row update
                // is built. Unlike the delete handler, this one does not call notifyDataChanged.
                findItemFor.state = 5;
                int indexOf = downloadFragment.items.indexOf(findItemFor);
                findItemFor.percent = bookEntry.progress;
                DownloadItemsHtml pageBuilder = downloadFragment.pageBuilder;
                // Posts a call such as updateItemProgress(3, "status", 40) with the row index,
                // status text and percent.
                downloadFragment.postToHandler("updateItemProgress(" + indexOf + ", \"" + pageBuilder.getStatusText(findItemFor) + "\", " + pageBuilder.getProgressPercent(findItemFor) + ")");
            }
        }
    }

    @Override
    public void onResult(boolean connected) {
        Translator translator = Translator.INSTANCE;
        DownloadFragment downloadFragment = this.fragment;
        if (connected) {
            // Iterates over a copy of items, while row indexes are still taken from the live list.
            ArrayList snapshot = new ArrayList(downloadFragment.items);
            ArrayList pendingIndexes = new ArrayList<>();
            // Collects this run's tasks; they are appended to the download manager's queue only
            // after the loop.
            TaggedCallback taggedCallback = new TaggedCallback(26);
            for (Object item : snapshot) {
                DownloadItem downloadItem = (DownloadItem) item;
                // Every ticked item in state 2 moves to state 4 and is listed for the page update,
                // whatever branch queued it. Type 1 queues all pending items of its group, type 2
                // queues only itself, and other types queue nothing.
                if (downloadItem.state == 2 && downloadItem.selected) {
                    int typeIndex = com.bumptech.glide.EnumOrdinal.a(downloadItem.type);
                    if (typeIndex != 1) {
                        if (typeIndex == 2) {
                            BookDocument bookDocument = downloadItem.task;
                            // The page number is parsed from the digits in the item's url and used
                            // to look up the page for the task.
                            int pageNumber = StringUtils.parseDigitsInt(downloadItem.url);
                            BookModel bookModel = downloadItem.group;
                            PlaybackState pageFor = bookDocument.getPageFor(pageNumber);
                            taggedCallback.addItem(new DownloadTask(bookModel, bookDocument, pageNumber, pageFor));
                        }
                    } else {
                        // Queue every pending item that belongs to this group
                        List synchronizedList = Collections.synchronizedList(new ArrayList<>());
                        new ConcurrentHashMap<>();
                        BookModel bookModel = downloadItem.group;
                        BookDocument bookDocument = downloadItem.task;
                        // The group's items are rebuilt here, so its other pending items are
                        // queued too, but their own states are not changed.
                        ArrayList groupItems = downloadFragment.pageBuilder.buildDownloadItems(bookModel, bookDocument);
                        for (Object groupItem : groupItems) {
                            DownloadItem next = (DownloadItem) groupItem;
                            if (next.state == 2) {
                                BookDocument nextDocument = next.task;
                                int pageNumber = StringUtils.parseDigitsInt(next.url);
                                BookModel nextModel = next.group;
                                PlaybackState pageFor = nextDocument.getPageFor(pageNumber);
                                synchronizedList.add(new DownloadTask(nextModel, nextDocument, pageNumber, pageFor));
                            }
                        }
                        // Adds under the callback's lock, directly into its payload list rather
                        // than through addItem.
                        synchronized (taggedCallback) {
                            for (BookEntry bookEntry : (List<BookEntry>) synchronizedList) {
                                ((List) taggedCallback.payload).add(bookEntry);
                            }
                        }
                    }
                    downloadItem.state = 4;
                    pendingIndexes.add(Integer.valueOf(downloadFragment.items.indexOf(downloadItem)));
                }
            }
            // Builds a single script. For indexes 3 and 5 it reads deselectAllCheckboxes();
            // updateItemDownloadPending(3, "W"); updateItemDownloadPending(5, "W"); where W is the
            // translated waiting text.
            StringBuilder sb = new StringBuilder("deselectAllCheckboxes(); ");
            String translate = translator.translate("Download_Waiting_To_Download");
            for (Object index : pendingIndexes) {
                int intValue = (Integer) index;
                sb.append("updateItemDownloadPending(");
                sb.append(intValue);
                sb.append(", \"");
                sb.append(translate);
                sb.append("\"); ");
            }
            downloadFragment.postToHandler(sb.toString());
            // Clears the tick on every checkable item, including items that were not queued.
            for (Object item : downloadFragment.items) {
                DownloadItem next = (DownloadItem) item;
                if (next.checkable) {
                    next.selected = false;
                }
            }
            downloadFragment.notifyDataChanged();
            AudioDownloadManager downloadManager = downloadFragment.getDownloadManager();
            DownloadListener downloadListener = downloadFragment.downloadListener;
            TaggedCallback downloadQueue = downloadManager.downloadQueue;
            // Counts before appending, so the check below can see whether the queue was empty.
            // completedCount becomes the new total: 2 already queued plus 3 added gives 5.
            int previousCount = downloadQueue.getCount();
            downloadQueue.addAll(taggedCallback);
            downloadManager.listener = downloadListener;
            downloadManager.completedCount = downloadQueue.getCount();
            // Start downloading only if nothing was queued before
            if (previousCount == 0) {
                downloadManager.processNextDownload();
            }
            return;
        }
        // Without a connection, nothing is queued or changed; only the dialog is shown.
        downloadFragment.showDialogOnUi(translator.translate("Download_Title"), translator.translate("Download_Check_Internet_Connection"));
    }

    @Override
    public void onPlanShared(BookEntry bookEntry) {
        DownloadFragment downloadFragment = this.fragment;
        DownloadItemsHtml downloadItemsHtml = downloadFragment.pageBuilder;
        if (downloadItemsHtml != null) {
            DownloadItem findItemFor = downloadItemsHtml.findItemFor(bookEntry);
            if (findItemFor != null) {
                // Resets the item to pending state 2 and rebuilds the whole page instead of
                // posting a row update. Nothing happens when there is no page builder.
                findItemFor.state = 2;
            }
            downloadFragment.buildPage();
            downloadFragment.notifyDataChanged();
        }
    }

    @Override
    public void onReadingSelected(DownloadTask downloadTask) {
        BaseNavigationFragment baseFragment = this.fragment;
        baseFragment.mainHandler.post(new com.google.common.util.concurrent.z_2(6, baseFragment, downloadTask, false));
    }

    @Override
    public void onReadingChanged(DownloadTask downloadTask) {
        DownloadFragment downloadFragment = this.fragment;
        DownloadItemsHtml downloadItemsHtml = downloadFragment.pageBuilder;
        if (downloadItemsHtml != null) {
            DownloadItem findItemFor = downloadItemsHtml.findItemFor(downloadTask);
            if (findItemFor != null) {
                int indexOf = downloadFragment.items.indexOf(findItemFor);
                downloadFragment.postToHandler(downloadFragment.pageBuilder.getUpdateScript(findItemFor, indexOf));
            }
        }
        downloadFragment.notifyDataChanged();
    }
}
