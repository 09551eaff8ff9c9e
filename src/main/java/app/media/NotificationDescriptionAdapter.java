/*
 * Feeds a media notification its text, icon and tap intent from a shared PlaybackHolder. Title and
 * content text come from the holder's current AudioEngine and are null when none is set. The icon
 * and intent come from the holder's notification builder, so cache must be set before the
 * notification asks for them.
 */
package app.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerNotificationManager;

import java.util.HashMap;

public final class NotificationDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
    public final PlaybackHolder holder;

    public NotificationDescriptionAdapter(PlaybackHolder holder) {
        this.holder = holder;
    }

    @Override
    public final CharSequence getCurrentSubText(Player player) {
        return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
    }

    @Override
    public final CharSequence getCurrentContentText(Player player) {
        AudioEngine metadata = this.holder.currentMetadata;
        return metadata != null ? metadata.subtitle : null;
    }

    @Override
    public final CharSequence getCurrentContentTitle(Player player) {
        AudioEngine metadata = this.holder.currentMetadata;
        return metadata != null ? metadata.title : null;
    }

    @Override
    public final Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // The icon is returned at once, so the callback for an icon that arrives later is never
        // called.
        return this.holder.cache.getLargeIcon();
    }

    @Override
    public final PendingIntent createCurrentContentIntent(Player player) {
        HashMap hashMap = new HashMap();
        hashMap.put("notification-action", "notification-action-listen");
        // The builder turns this single-entry map and request code 300 into the intent.
        return this.holder.cache.createPendingIntent(hashMap, 300);
    }
}
