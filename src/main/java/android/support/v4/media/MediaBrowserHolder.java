/*
 * Chooses a media browser wrapper by the running API level and keeps it in a; b is read once at
 * class load and is true when debug-level logging is on for the MediaBrowserCompat tag.
 */
package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class MediaBrowserHolder {
    public static final boolean b = Log.isLoggable("MediaBrowserCompat", 3);
    public final FrameworkMediaBrowser a;

    public MediaBrowserHolder(Context context, ComponentName serviceComponent, MediaBrowserCompat.ConnectionCallback callback) {
        // Checks run from the highest level down: API 26 and later get the Api26 variant, 23 to 25
        // the Api23 one, and anything older the base class.
        if(Build.VERSION.SDK_INT >= 26) {
            this.a = new FrameworkMediaBrowserApi26(context, serviceComponent, callback);
        }
        else if(Build.VERSION.SDK_INT >= 23) {
            this.a = new FrameworkMediaBrowserApi23(context, serviceComponent, callback);
        }
        else {
            this.a = new FrameworkMediaBrowser(context, serviceComponent, callback);
        }
    }
}
