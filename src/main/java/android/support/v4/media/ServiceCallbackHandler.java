/*
 * Turns messages that arrive on this client's callback messenger into calls on the browser. It
 * holds both the browser and the messenger through weak references. Any message whose browser or
 * messenger has been collected, or that arrives while no messenger is set, is dropped. The
 * messenger from setCallbacksMessenger is handed to every callback. This lets the browser tell
 * replies on its current messenger apart from stale ones.
 */
package android.support.v4.media;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Receives the browser service's messages on this client's callback messenger and hands them to
 * the browser (a): 1 connected, 2 connection failed, 3 children loaded. Nothing is handed on
 * before setCallbacksMessenger gave it a messenger, or once the browser is gone.
 */
public final class ServiceCallbackHandler extends Handler {
    /**
     * Weak, so this handler does not keep the browser from being collected; once it is, every
     * later message is ignored.
     */
    private final WeakReference<MediaBrowserCompat.MediaBrowserServiceCallbackImpl> a;
    /**
     * Null until the first setCallbacksMessenger. Setting null, as onConnectionSuspended does,
     * leaves a reference whose get() is null, which handleMessage treats the same as never set.
     */
    private WeakReference<Messenger> b;

    public ServiceCallbackHandler(MediaBrowserCompat.MediaBrowserServiceCallbackImpl callbackImpl) {
        this.a = new WeakReference<>(callbackImpl);
    }

    public void setCallbacksMessenger(Messenger callbacksMessenger) {
        this.b = new WeakReference<>(callbacksMessenger);
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.b == null || this.b.get() == null || this.a.get() == null) {
            return;
        }
        Bundle data = msg.getData();
        MediaSessionCompat.ensureClassLoader(data);
        MediaBrowserCompat.MediaBrowserServiceCallbackImpl serviceCallback = this.a.get();
        // FrameworkMediaBrowser.onLoadChildren compares this against its own messenger and ignores
        // children that came on an older one.
        Messenger callbacksMessenger = this.b.get();
        try {
            switch (msg.what) {
                case 1: {
                    Bundle rootHints = data.getBundle("data_root_hints");
                    MediaSessionCompat.ensureClassLoader(rootHints);
                    // For a connect message, the root id travels under the same key that carries
                    // the parent id in message 3.
                    serviceCallback.onServiceConnected(callbacksMessenger, data.getString("data_media_item_id"),
                            (MediaSessionCompat.Token) data.getParcelable("data_media_session_token"), rootHints);
                    break;
                }
                case 2:
                    serviceCallback.onConnectionFailed(callbacksMessenger);
                    break;
                case 3: {
                    Bundle options = data.getBundle("data_options");
                    MediaSessionCompat.ensureClassLoader(options);
                    Bundle notifyChildrenChangedOptions = data.getBundle("data_notify_children_changed_options");
                    MediaSessionCompat.ensureClassLoader(notifyChildrenChangedOptions);
                    // A list missing from the data arrives as null, which FrameworkMediaBrowser
                    // reports to the subscription as an error.
                    serviceCallback.onLoadChildren(callbacksMessenger, data.getString("data_media_item_id"),
                            data.getParcelableArrayList("data_media_item_list"), options, notifyChildrenChangedOptions);
                    break;
                }
                // The service puts its version in arg1, so an unknown code is logged alongside it.
                default:
                    // Client version 1 is the one FrameworkMediaBrowser sends with its connection.
                    Log.w("MediaBrowserCompat", "Unhandled message: " + msg + "\n  Client version: 1\n  Service version: " + msg.arg1);
            }
        } catch (BadParcelableException e) {
            // Only the switch body is guarded, so a bad parcel in a children message is just
            // logged and no callback runs.
            Log.e("MediaBrowserCompat", "Could not unparcel the data.");
            // A connect message that can't be read counts as a failed connection.
            if (msg.what == 1) {
                serviceCallback.onConnectionFailed(callbacksMessenger);
            }
        }
    }
}
