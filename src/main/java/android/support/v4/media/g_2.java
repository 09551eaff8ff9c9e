package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;

/**
 * The browser i_2 picks on API 26 and above. It adds nothing to f_2: e has no subscribe method for
 * the framework's subscriptions with options to take over.
 */
public class g_2 extends f_2 {
    public g_2(Context context, ComponentName componentName, MediaBrowserCompat.ConnectionCallback connectionCallback) {
        super(context, componentName, connectionCallback);
    }
}
