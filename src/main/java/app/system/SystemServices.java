package app.system;

import android.content.Context;

/**
 * Looks up system services.
 */
public abstract class SystemServices {
    /** The NotificationManager, or null where the context has none. */
    public static Object getNotificationService(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
