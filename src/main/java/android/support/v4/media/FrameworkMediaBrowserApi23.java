package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;

/**
 * The browser MediaBrowserHolder picks on API 23 to 25. It adds nothing to FrameworkMediaBrowser: FrameworkMediaBrowser has no item lookup for the
 * framework's getItem to take over.
 */
public class FrameworkMediaBrowserApi23 extends FrameworkMediaBrowser {
    public FrameworkMediaBrowserApi23(Context context, ComponentName componentName, MediaBrowserCompat.ConnectionCallback connectionCallback) {
        super(context, componentName, connectionCallback);
    }
}
