/*
 * Routes callbacks from posted runnables, setting lists, message dialogs and completion events
 * back into one BaseReaderActivity2, with the constructor's mode choosing the branch each callback
 * takes. One instance can serve several interfaces, and AudioTimerTask builds one with mode 3 as
 * the listener of its notification dialog. Setting selections write to the reader settings or to
 * shared preferences and then ask the activity to reapply them. Dialog answers either request a
 * permission, empty the download queue or act on the layout panel.
 */
package app.main;

import app.captions.DialogButton;
import app.books.export.LayoutTabsFragment;
import app.feed.TaggedCallback;
import fields.FormField;
import app.media2.AudioDownloadManager;
import app.media2.ItemActionListener;
import app.media2.TaskDispatcher;
import app.network.AppStorage;
import app.permissions.BooleanHolder;
import app.reader.TextOnImageFragment;
import app.ui.MessageDialogListener;
import app.ui5.CompletionCallback;
import app.ui5.ValueCallback;
import app.util3.BookEntry;
import app.util3.StringUtils;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Posted (modes 2 and 4), it runs the access gate and deep link handling of the start. In
 * onValue, mode 0 applies the audio speed selection and any other mode sets the sleep timer. In
 * onButtonClicked, mode 3 answers the notification prompt, mode 5 cancels downloads, and others
 * confirm a layout change.
 */
public final class ActivityEventHandler implements Runnable, ValueCallback, MessageDialogListener, CompletionCallback {

    /**
     * Activity that every branch acts on, held for the handler's lifetime.
     */
    public final BaseReaderActivity2 activity;
    /**
     * Fixed at construction. onValue only distinguishes 0 from everything else, while
     * onButtonClicked singles out 3 and 5, so any other mode falls to the layout branch there.
     */
    public final int mode;

    public ActivityEventHandler(BaseReaderActivity2 activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Every mode takes this path: the handler passes itself to handleRoute, which decides what
        // the posted run does.
        this.activity.handleRoute(this);
    }

    @Override
    public void onValue(FormField field) {
        switch (this.mode) {
            case 0:
                final BaseReaderActivity2 activity = this.activity;
                // In both branches the settings list is removed before the selection is stored.
                activity.removeSettingsList();
                // field.placeholder is the settings key and field.selectedKey the stored value,
                // and applyPlaybackSpeed is called only after this write.
                activity.getSession().getSettings().putValue(field.placeholder, field.selectedKey);
                activity.applyPlaybackSpeed();
                return;
            default:
                final BaseReaderActivity2 activity2 = this.activity;
                activity2.removeSettingsList();
                String key = field.selectedKey;
                int minutes = StringUtils.parseIntSafe(key);
                // A positive minute count becomes an absolute deadline, so 15 minutes stores 15 *
                // 60000 = 900000 ms plus the current epoch time. Zero or a negative count stores
                // 0, the same value AudioTimerTask writes when the timer runs out. The L suffix
                // keeps the product in long arithmetic.
                long endTimeMs = minutes > 0 ? minutes * 60000L + System.currentTimeMillis() : 0;

                SharedPreferences prefs = activity2.getPreferences();
                // Without preferences nothing is saved, but updateAudioTimer still runs.
                if (prefs != null) {
                    // getPreferences must return an AppStorage, or the cast throws
                    // ClassCastException. The editor comes from its wrapped preferences field, and
                    // apply() writes asynchronously.
                    SharedPreferences.Editor editor = ((AppStorage) prefs).preferences.edit();
                    editor.putInt("audio-timer-minutes", minutes);
                    editor.putLong("audio-timer-end-time", endTimeMs);
                    editor.apply();
                }
                activity2.updateAudioTimer();
                return;
        }
    }

    @Override
    public void onCheckboxChanged(boolean buttonResult) {}

    @Override
    public void onComplete() {
        final BaseReaderActivity2 activity = this.activity;
        // The activity closes only when the session's lock settings are marked expired; otherwise
        // completion is ignored.
        if (activity.getSession().lockSettings.expired) {
            activity.finish();
        }
    }

    @Override
    public void onButtonClicked(DialogButton buttonType) {
        switch (this.mode) {
            case 3:
                final BaseReaderActivity2 activity = this.activity;
                if (buttonType == DialogButton.OK) {
                    // Only OK starts the request, and any other button, such as the NO_THANKS that
                    // AudioTimerTask offers, just dismisses.
                    new BooleanHolder(activity).request(0);
                }
                return;
            case 5:
                final BaseReaderActivity2 activity2 = this.activity;
                if (buttonType == DialogButton.YES) {
                    final AudioDownloadManager downloadManager = activity2.getController().getContentManager();

                    // An empty queue skips everything, including the log line and the listener
                    // notification.
                    if (!downloadManager.downloadQueue.isEmpty2()) {
                        Log.i("AB-Media", "Cancel all downloads");
                        TaggedCallback queue = downloadManager.downloadQueue;
                        // The head entry is taken before clearAll and given status 5, so the
                        // listener can still be told which item was in progress once the queue is
                        // emptied. currentEntry may be null, and TaskDispatcher receives it as it
                        // is.
                        BookEntry currentEntry = !queue.isEmpty2() ? queue.getItem(0) : null;
                        if (currentEntry != null) {
                            currentEntry.status = 5;
                        }
                        downloadManager.clearAll();
                        ItemActionListener listener = downloadManager.listener;
                        if (listener != null) {
                            // The listener is reached through the main thread rather than being
                            // called directly.
                            downloadManager.runOnMainThread(new TaskDispatcher(listener, currentEntry, 1));
                        }
                    }
                }
                return;
            default:
                DialogButton dialogButton = DialogButton.YES;
                final BaseReaderActivity2 activity3 = this.activity;
                if (buttonType == dialogButton) {
                    // YES acts only while the current fragment is a LayoutTabsFragment, and the
                    // panel lookup can still return null.
                    if (activity3.getCurrentFragment() instanceof LayoutTabsFragment) {
                        LayoutTabsFragment panel = activity3.getLayoutFragment();
                        if (panel != null) {
                            panel.applyLayoutChange();
                        }
                    }
                } else if (buttonType == DialogButton.NO) {
                    // NO navigates back; any other button does nothing.
                    activity3.goBack();
                }
                return;
        }
    }

    /**
     * Looks up the fragment tagged "Text_On_Image" and returns null both when none exists and when
     * that tag belongs to another fragment type.
     */
    public TextOnImageFragment getTextOnImageFragment() {
        BaseReaderActivity2 activity = this.activity;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Text_On_Image");
        if (fragment instanceof TextOnImageFragment) {
            return (TextOnImageFragment) fragment;
        }
        return null;
    }
}
