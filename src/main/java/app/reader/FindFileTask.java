/*
 * Searches for the local media file of a media item off the main thread and reports the outcome to
 * a callback. The constructor records the item id under "file-to-find" in the audio store, and
 * onPostExecute reports only while that stored id still matches, so only the newest search is
 * acted on. onPreExecute may create a cancel listener that the background search receives.
 * Progress published during the search shows an indeterminate message with a Cancel button, and
 * onPostExecute refreshes the activity UI after such a message. A found path goes to onItemPlayed;
 * otherwise notifyResult picks a fallback callback.
 */
package app.reader;

import android.os.AsyncTask;
import android.util.Log;

import app.ui.BaseNavigationFragment;
import app.ui.CancelOnUpdateListener;
import app.ui.MessageInfo;
import app.util3.StringUtils;
import app.util3.Translator;
import app.media2.MediaItem2;
import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.main.DataManager;
import app.reader2.ReaderSession;
import app.ui5.ItemActionListener;

import java.util.AbstractMap;
import java.util.EnumSet;

public final class FindFileTask extends AsyncTask {
    public final BaseReaderFragment owner;
    /**
     * owner and fragment hold the same fragment.
     */
    public final BaseReaderFragment fragment;
    /**
     * Ensures notifyResult reports at most once, whether it is reached from cancellation or from
     * onPostExecute.
     */
    public boolean resultHandled = false;
    public CancelOnUpdateListener cancelOnUpdateListener = null;
    public boolean showingProgress = false;
    public final MediaItem2 request;
    public final ItemActionListener callback;

    public FindFileTask(BaseReaderFragment baseReaderFragment, MediaItem2 mediaItem2, ItemActionListener callback) {
        this.owner = baseReaderFragment;
        this.fragment = baseReaderFragment;
        this.request = mediaItem2;
        this.callback = callback;
        // Remember the latest search so that older results can be ignored
        AbstractMap map = baseReaderFragment.getAudioStore();
        int id = mediaItem2.id;
        map.put("file-to-find", Integer.toString(id));
    }

    /**
     * Lets code outside this class trigger onProgressUpdate, because publishProgress itself is
     * protected.
     */
    public static void reportProgress(FindFileTask task, Object[] values) {
        task.publishProgress(values);
    }

    public final void notifyResult() {
        if (!this.resultHandled) {
            MediaItem2 mediaItem2 = this.request;
            ResourceType resourceType = mediaItem2.group.type;
            ItemActionListener findFileCallback = this.callback;
            // For groups other than DOWNLOAD and FCBH, the click callback is skipped once the task
            // is cancelled. For those two group types, the callback depends on whether the app
            // store reports stream access for the group and type.
            if (resourceType != ResourceType.DOWNLOAD && resourceType != ResourceType.FCBH) {
                if (!isCancelled()) {
                    findFileCallback.onItemClicked(mediaItem2);
                }
            } else if (this.fragment.getAppStore().usesStreamAccess(mediaItem2.group, mediaItem2.type)) {
                findFileCallback.onItemLongClicked(mediaItem2);
            } else {
                findFileCallback.onItemMoved(mediaItem2);
            }
            this.resultHandled = true;
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        MediaItem2 mediaItem2 = this.request;
        int ordinal = mediaItem2.type.ordinal();
        BaseReaderFragment owner = this.owner;
        String found = null;
        // Ordinal 0 searches and, on success, stores the path in the item's settings and marks
        // them selected. Ordinal 1 does the same for the nested item, whose hidden flag and author
        // field hold a path found earlier. Any other ordinal returns null.
        if (ordinal != 0) {
            if (ordinal == 1) {
                CancelOnUpdateListener listener = this.cancelOnUpdateListener;
                DataManager controller = owner.getPageCache();
                MediaQuizManager finder;
                if (controller != null) {
                    finder = controller.getLinkManager();
                } else {
                    finder = null;
                }
                if (finder != null) {
                    app.media4.MediaItem2 videoItem = mediaItem2.item;
                    if (videoItem != null) {
                        if (videoItem.hidden) {
                            return videoItem.author;
                        }
                        ResourceEntry findResource = ((ReaderSession) finder.host).readerSettings.rules.findById(videoItem.image);
                        // Only resources that report themselves as downloadable are searched.
                        if (findResource != null && findResource.isDownloadable()) {
                            String findMediaFile = finder.findMediaFile(mediaItem2, listener);
                            if (StringUtils.isNotBlank(findMediaFile)) {
                                videoItem.hidden = true;
                                videoItem.author = findMediaFile;
                                return findMediaFile;
                            }
                        }
                    }
                }
            }
            return null;
        }
        app.captions.MediaItem2 audioSource = mediaItem2.settings;
        CancelOnUpdateListener listener = this.cancelOnUpdateListener;
        DataManager controller = owner.getPageCache();
        MediaQuizManager finder;
        if (controller != null) {
            finder = controller.getLinkManager();
        } else {
            finder = null;
        }
        if (finder != null) {
            found = finder.findMediaFile(mediaItem2, listener);
        }
        // A blank result leaves the settings untouched and is still returned.
        if (StringUtils.isNotBlank(found)) {
            audioSource.mimeType = found;
            audioSource.selected = true;
        }
        return found;
    }

    @Override
    public final void onCancelled(Object result) {
        // Cancellation reports through notifyResult, which skips the click callback for
        // non-download groups because the task is already cancelled at that point.
        notifyResult();
    }

    @Override
    public final void onPostExecute(Object result) {
        String str = (String) result;
        boolean showing = this.showingProgress;
        BaseNavigationFragment baseFragment = this.fragment;
        if (showing) {
            baseFragment.refreshActivityUi();
        }
        MediaItem2 mediaItem2 = this.request;
        // The stored id is read with a default of -1. If another search has started since, it has
        // overwritten the id, and this result is only logged.
        if (mediaItem2.id == baseFragment.getAudioStore().getInt(-1, "file-to-find")) {
            if (StringUtils.isNotBlank(str)) {
                this.callback.onItemPlayed(mediaItem2);
                return;
            }
            notifyResult();
            return;
        }
        Log.d("AB-Audio", "Find file #" + mediaItem2.id + ": Result ignored since we have launched a more recent search");
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        MediaItem2 mediaItem2 = this.request;
        ResourceEntry resourceEntry = mediaItem2.group;
        // With stream access, no cancel listener is created, so the background search receives
        // null.
        if (!this.fragment.getAppStore().usesStreamAccess(resourceEntry, mediaItem2.type)) {
            this.cancelOnUpdateListener = new CancelOnUpdateListener(this);
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        this.showingProgress = true;
        int ordinal = this.request.type.ordinal();
        Translator translator = Translator.INSTANCE;
        BaseNavigationFragment baseFragment = this.fragment;
        String translate;
        // Ordinal 1 uses the video wording; every other type uses the audio wording.
        if (ordinal != 1) {
            translate = translator.translate("Audio_Looking_For_File");
        } else {
            translate = translator.translate("Video_Looking_For_File");
        }
        MessageInfo messageInfo = new MessageInfo("", translate);
        messageInfo.progress = ProgressMode.INDETERMINATE;
        messageInfo.buttons = EnumSet.of(DialogButton.CANCEL);
        messageInfo.listener = new CancelOnUpdateListener(this);
        baseFragment.postBarActionDeferred(messageInfo);
    }
}
