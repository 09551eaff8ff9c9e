/*
 * Handles both the answer to a download confirmation dialog and the events of a download task, all
 * on behalf of one MediaExportHandler. Button clicks are steered by mode. Task events act only
 * when the task is the very object held in the handler's host, so events from any other download
 * are ignored. For the current task, onPlanDeleted and onReadingChanged show the progress dialog
 * and start encoding, and onPlanEdited forwards progress. Opening, sharing and a failed location
 * hide progress.
 */
package app.reader;

import app.captions.DialogButton;
import app.download.DownloadTask;
import app.media2.ItemActionListener;
import app.ui.MessageDialogListener;
import app.util3.BookEntry;

public final class DownloadDialogListener implements ItemActionListener, MessageDialogListener {
    /**
     * 1 selects the confirmation handling of YES versus other buttons; every other value falls
     * into the default branch, which reacts only to CANCEL.
     */
    public final int mode;
    public final MediaExportHandler handler;

    @Override
    // MessageDialogListener
    public void onButtonClicked(DialogButton dialogButton) {
        switch (mode) {
            default:
                // CANCEL hides progress and calls getCacheStore with its result unused; other
                // buttons return without action.
                if (dialogButton == DialogButton.CANCEL) {
                    MediaExportHandler mediaExportHandler = handler;
                    AudioView audioView = (AudioView) mediaExportHandler.source;
                    audioView.hideProgress();
                    BaseReaderFragment baseReaderFragment = (BaseReaderFragment) mediaExportHandler.controller;
                    baseReaderFragment.getCacheStore();
                    return;
                }
                return;

            case 1:
                // YES starts the download through prepareTask; any other button only hides
                // progress.
                if (dialogButton == DialogButton.YES) {
                    handler.prepareTask();
                    return;
                } else {
                    ((AudioView) handler.source).hideProgress();
                    return;
                }
        }
    }

    @Override
    public void onPlanOpened(BookEntry bookEntry) {
        ((AudioView) handler.source).hideProgress();
    }

    @Override
    public void onPlanDeleted(BookEntry bookEntry) {
        MediaExportHandler mediaExportHandler = handler;
        // This is a reference comparison, not equals, so only the exact task object stored in host
        // passes. Encoding then uses the project metadata, the task's downloaded file name and the
        // handler's mediaType.
        if (bookEntry == (DownloadTask) mediaExportHandler.host) {
            DownloadTask task = (DownloadTask) bookEntry;
            mediaExportHandler.showProgressDialog(mediaExportHandler.mediaType);
            mediaExportHandler.startEncoding(((AudioView) mediaExportHandler.source).getProjectInfo().metadata, task.media.fileName, mediaExportHandler.mediaType);
        }
    }

    @Override
    public void onPlanEdited(BookEntry bookEntry) {
        MediaExportHandler mediaExportHandler = handler;
        // Copies the task's progress value straight into the view.
        if (bookEntry == (DownloadTask) mediaExportHandler.host) {
            ((AudioView) mediaExportHandler.source).setProgress(bookEntry.progress);
        }
    }

    @Override
    public void onCheckboxChanged(boolean z) {
    }

    private void setEnabledFlag(boolean enabled) {
    }

    private void setVisibleFlag(boolean visible) {
    }

    @Override
    public void onPlanShared(BookEntry bookEntry) {
        ((AudioView) handler.source).hideProgress();
    }

    @Override
    public void onReadingSelected(DownloadTask task) {
        MediaExportHandler mediaExportHandler = handler;
        if (task == (DownloadTask) mediaExportHandler.host) {
            AudioView audioView = (AudioView) mediaExportHandler.source;
            // Progress is hidden and the failure is reported as a toast.
            audioView.hideProgress();
            audioView.showToast(audioView.getString("Audio_Fail_DBT_Location"));
        }
    }

    @Override
    public void onReadingChanged(DownloadTask task) {
        MediaExportHandler mediaExportHandler = handler;
        // Same steps as onPlanDeleted for the current task.
        if (task == (DownloadTask) mediaExportHandler.host) {
            mediaExportHandler.showProgressDialog(mediaExportHandler.mediaType);
            mediaExportHandler.startEncoding(((AudioView) mediaExportHandler.source).getProjectInfo().metadata, task.media.fileName, mediaExportHandler.mediaType);
        }
    }

    public DownloadDialogListener(MediaExportHandler handler, int i) {
        this.mode = i;
        this.handler = handler;
    }
}
