package app.notification;

import android.net.Uri;

import java.util.ArrayList;

import app.captions.LoadingIndicator;

/**
 * What one notification shows, read by BaseNotificationBuilder.buildNotification: the channel,
 * title and text, the kind (type), download progress, actions, and for a picture its content URI,
 * file path, view URI and the path to share.
 */
public final class NotificationBuilder {
    public final String channelId;
    public final String title;
    public final String text;
    public LoadingIndicator type = LoadingIndicator.DEFAULT;
    public int progress;
    public ArrayList<NotificationAction> actions;
    public Uri contentUri;
    public String filePath;
    public Uri viewUri;
    public String shareFilePath;

    public NotificationBuilder(String channelId, String title, String text) {
        this.channelId = channelId;
        this.title = title;
        this.text = text;
    }
}
