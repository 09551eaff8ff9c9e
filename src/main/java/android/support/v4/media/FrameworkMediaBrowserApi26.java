package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;

/**
 * The browser MediaBrowserHolder picks on API 26 and above. It adds nothing to FrameworkMediaBrowserApi23: FrameworkMediaBrowser has no subscribe method for
 * the framework's subscriptions with options to take over.
 */
public class FrameworkMediaBrowserApi26 extends FrameworkMediaBrowserApi23 {
    public FrameworkMediaBrowserApi26(Context context, ComponentName componentName, MediaBrowserCompat.ConnectionCallback connectionCallback) {
        super(context, componentName, connectionCallback);
    }
}
