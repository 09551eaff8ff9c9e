/*
 * Receives broadcasts for two unrelated owners picked by type, with retrofit holding the owner.
 * For type 0 the owner is a BaseReaderActivity2: the media notification play and pause actions
 * both toggle the player found through the application's playback holder, and a download-complete
 * broadcast looks up that download's row to drop its URI from the application's pending set. Any
 * other type casts the owner to ConnectivityMonitorPreApi24 and hands the work to its static
 * executor.
 */
package app.main;

import app.media.PlaybackHolder;
import app.reader.AudioPlayerFragment;
import app.reader.PlaybackListener;
import app.util3.StringUtils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.bumptech.glide.manager.ConnectivityCheckTask;
import com.bumptech.glide.manager.ConnectivityMonitorPreApi24;
import com.bririvan.zh.tov.bible.AppApplication;

/**
 * Type 0 handles notification play/pause and download completion for a BaseReaderActivity2. Any other
 * type posts a ConnectivityCheckTask task with mode 2 on ConnectivityMonitorPreApi24.g.
 */
public final class EventReceiver extends BroadcastReceiver {

    /**
     * 0 routes to the activity branch, and any other value routes to the connectivity monitor.
     */
    public final int type;
    /**
     * Owner object, cast according to type in onReceive; if it does not match the type, the cast
     * throws ClassCastException.
     */
    public final Object retrofit;

    public EventReceiver(int appStorage, Object userInfoService) {
        this.type = appStorage;
        this.retrofit = userInfoService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.type) {
            case 0: {
                BaseReaderActivity2 activity = (BaseReaderActivity2) this.retrofit;
                String action = intent.getAction();
                // Broadcasts with no action, or arriving while the application's enabled flag is
                // false, are ignored.
                if (action != null && ((AppApplication) activity.getApplicationContext()).enabled) {
                    switch (action) {
                        case "androidx.media3.ui.notification.pause":
                        case "androidx.media3.ui.notification.play": {
                            AppApplication application = (AppApplication) activity.getApplicationContext();
                            // The holder is created on demand, so the listener lookup below never
                            // dereferences null. If no listener is set, the toggle is skipped.
                            if (application.sessionStore == null) {
                                application.sessionStore = new PlaybackHolder();
                            }
                            PlaybackListener listener = application.sessionStore.playbackListener;
                            if (listener != null) {
                                AudioPlayerFragment playerFragment = listener.host;
                                // Both notification actions toggle the current playback state
                                if (action.equals("androidx.media3.ui.notification.play")) {
                                    AudioPlayerFragment.togglePlayPause(playerFragment);
                                } else if (action.equals("androidx.media3.ui.notification.pause")) {
                                    AudioPlayerFragment.togglePlayPause(playerFragment);
                                }
                            }
                            break;
                        }
                        case "android.intent.action.DOWNLOAD_COMPLETE": {
                            DownloadManager.Query query = new DownloadManager.Query();
                            // If the download id extra is missing, the query falls back to id 0.
                            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
                            if (activity.downloadManager == null) {
                                // The system DownloadManager is fetched once and cached on the
                                // activity for later broadcasts.
                                activity.downloadManager = (DownloadManager) activity.getSystemService("download");
                            }
                            // try-with-resources closes the cursor, and a null cursor is allowed
                            // and simply skipped.
                            try (Cursor cursor = activity.downloadManager.query(query)) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                    String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                                    // The URI leaves the pending set whatever the status, so
                                    // downloads that did not succeed are removed too.
                                    if (uri != null) {
                                        ((AppApplication) activity.getApplicationContext()).pendingSet.remove(uri);
                                    }
                                    // 8 is DownloadManager.STATUS_SUCCESSFUL, and only that status
                                    // is logged.
                                    if (status == 8) {
                                        Log.i("AB-MainActivity", "Download success: " + StringUtils.getFileName(uri));
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            default:
                ConnectivityMonitorPreApi24 appStorage = (ConnectivityMonitorPreApi24) this.retrofit;
                // The check runs on the static executor g instead of the broadcast thread, as a
                // ConnectivityCheckTask in mode 2.
                ConnectivityMonitorPreApi24.g.execute(new ConnectivityCheckTask(appStorage, 2));
                return;
        }
    }
}
