/*
 * Receives the outcome of composing a video from audio and an image. On success it hides progress,
 * publishes the mp4 at filePath as media, and gives the view a Uri along with the path, fileName
 * and requestCode. On failure it only hides progress, and progress ticks are ignored.
 */
package app.reader;

import app.media.LoadCallback;
import app.network.AppUtils;
import app.network.MediaScanLogger;
import app.reader2.ScriptureReference;
import app.ui4.FileManager;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class DownloadedFileSaver implements LoadCallback {
    public final MediaExportHandler owner;
    public final ScriptureReference session;
    public final String filePath;
    /**
     * Holds the fourth constructor argument; AudioFileHandler.onSuccess passes the slide image
     * path here.
     */
    public final String fileName;
    /**
     * An integer handed through unchanged to onFileSaved.
     */
    public final int requestCode;

    @Override // app.media.LoadCallback
    public final void onSuccess() {
        Uri uri;
        MediaExportHandler mediaExportHandler = this.owner;
        BaseReaderFragment baseReaderFragment = (BaseReaderFragment) mediaExportHandler.controller;
        AudioView audioView = (AudioView) mediaExportHandler.source;
        audioView.hideProgress();
        String str = this.filePath;
        // On Android Q and later the file is copied into MediaStore under the media directory plus
        // the book folder, and the private copy is deleted once the copy succeeds. onFileSaved therefore receives a path
        // that no longer exists.
        if (FileManager.isAndroidQOrLater()) {
            ScriptureReference currentReference = this.session;
            String buildFileBaseName = baseReaderFragment.buildFileBaseName(currentReference) + ".mp4";
            // The target folder is the media folder for the .mp4 name joined with the book
            // context's default value. The display name is the reference's base name plus .mp4.
            String joinPath = AppUtils.joinPath(FileManager.getMediaFolder(buildFileBaseName), baseReaderFragment.getBookContext().getDefaultValue());
            uri = baseReaderFragment.getFileHelper().copyToMediaStore(str, joinPath, buildFileBaseName);
            // When the MediaStore copy returns no Uri, the private file is kept and its own file
            // Uri is reported instead.
            if (uri != null) {
                AppUtils.deleteFile(str);
            } else {
                uri = baseReaderFragment.getFileHelper().getFileUri(new File(str));
            }
        } else {
            // Before Q the file stays where it is. The media scanner is asked to index it, and the
            // Uri is built from the private path without waiting for the scan.
            MediaScannerConnection.scanFile(baseReaderFragment.getAppApplication(), new String[]{str}, null, new MediaScanLogger());
            uri = baseReaderFragment.getFileHelper().getFileUri(new File(str));
        }
        audioView.onFileSaved(uri, str, this.fileName, this.requestCode);
    }

    @Override // app.media.LoadCallback
    public final void onFailure() {
        ((AudioView) this.owner.source).hideProgress();
    }

    @Override // app.media.LoadCallback
    public final void onProgress(int i) {
    }

    public DownloadedFileSaver(MediaExportHandler mediaExportHandler, ScriptureReference scriptureReference, String str, String str2, int i) {
        this.owner = mediaExportHandler;
        this.session = scriptureReference;
        this.filePath = str;
        this.fileName = str2;
        this.requestCode = i;
    }
}
