/*
 * Static helpers that wrap platform calls from API 26 and later. Each channel factory binds one
 * fixed channel ID, and these are the IDs BaseNotificationBuilder registers and buildNotification
 * posts to. All factories except the media player one take their importance and name from the
 * caller. The other helpers wrap job scheduling, color components, the sRGB color space and a
 * configuration's color mode.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorSpace;

public abstract class NotificationChannels
{
    public static NotificationChannel createImageChannel(int importance, String caption) {
        return new NotificationChannel("channel-image", caption, importance);
    }

    public static NotificationChannel createPlansChannel(int importance, String caption) {
        return new NotificationChannel("channel-plans", caption, importance);
    }

    public static NotificationChannel createDownloadChannel(int importance, String caption) {
        return new NotificationChannel("channel-download", caption, importance);
    }

    /**
     * Reads component 1 of the color's model, which is green for RGB color spaces.
     */
    public static float getGreenComponent(android.graphics.Color color) {
        return color.getComponent(1);
    }

    public static NotificationChannel createMessageChannel(int importance, String caption) {
        return new NotificationChannel("channel-message", caption, importance);
    }

    /**
     * The importance is fixed at the default level instead of coming from the caller.
     */
    public static NotificationChannel createMediaPlayerChannel(String caption) {
        return new NotificationChannel("channel-media-player", caption, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * A null sound and null attributes make the channel silent; this must run before
     * createNotificationChannel, since the app cannot change a registered channel's sound.
     */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void enqueueJobWork(JobScheduler scheduler, JobInfo jobInfo, JobWorkItem item) {
        scheduler.enqueue(jobInfo, item);
    }

    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    /**
     * Component 0 is red for RGB color spaces.
     */
    public static float getRedComponent(android.graphics.Color color) {
        return color.getComponent(0);
    }

    public static NotificationChannel createVerseChannel(int importance, String caption) {
        return new NotificationChannel("channel-verse", caption, importance);
    }

    public static NotificationChannel createReminderChannel(int importance, String caption) {
        return new NotificationChannel("channel-reminder", caption, importance);
    }
}
