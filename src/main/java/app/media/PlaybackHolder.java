/*
 * Holds the playback state that the notification adapter shares. createPlayer builds an
 * AudioEngine. When a notification manager is present, it also attaches the engine's player to
 * that manager, records the engine as the current metadata and replaces the media session.
 */
package app.media;

import app.feed.CallbackAdapter;
import app.notification.BaseNotificationBuilder;
import app.reader.PlaybackListener;

import android.content.Context;

import com.bririvan.zh.tov.bible.AppApplication;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerNotificationManager;

public final class PlaybackHolder {
    public BaseNotificationBuilder cache;
    public AudioEngine currentMetadata;
    public MediaSession mediaSession;
    public PlaybackListener playbackListener;
    public PlayerNotificationManager notificationManager;

    public final AudioEngine createPlayer(Context context) {
        AudioEngine engine = new AudioEngine(context);
        // The notification's icon and tap intent come from the application's notification helper.
        if (this.cache == null) {
            this.cache = ((AppApplication) context.getApplicationContext()).getWebCache();
        }

        PlayerNotificationManager mgr = this.notificationManager;
        if (mgr != null) {
            ExoPlayer exoPlayer = engine.player;
            mgr.setPlayer(exoPlayer);
            // The description adapter reads the title and subtitle from this field.
            this.currentMetadata = engine;

            // Only one session is kept, and the old one is released before its replacement is
            // built.
            if (this.mediaSession != null) {
                this.mediaSession.release();
            }

            MediaSession session = new MediaSession.Builder(context, exoPlayer).build();
            this.mediaSession = session;
        }

        // Set whether or not a notification manager exists.
        engine.callback = new CallbackAdapter(7, this);
        return engine;
    }
}
