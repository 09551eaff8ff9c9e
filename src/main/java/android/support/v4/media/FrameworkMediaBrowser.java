package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.session.IMediaSession;
import android.util.Log;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.collection.ArrayMap;
import androidx.core.app.BundleCompat;

import java.util.List;

import app.feed.TaggedCallback;

public class FrameworkMediaBrowser implements BrowserCallbacks {
    public TaggedCallback f;
    public Messenger g;
    public MediaSessionCompat.Token h;
    public final ServiceCallbackHandler d = new ServiceCallbackHandler(this);
    public final ArrayMap e = new ArrayMap();
    public final Context a;
    public final Bundle c;
    public final MediaBrowser b;

    public FrameworkMediaBrowser(Context context, ComponentName componentName, MediaBrowserCompat.ConnectionCallback connectionCallback) {
        this.a = context;
        this.c = new Bundle();
        // These extras are sent to the browser service with the connection: client version 1 and
        // this process's id.
        this.c.putInt("extra_client_version", 1);
        this.c.putInt("extra_calling_pid", android.os.Process.myPid());
        // The callback is linked to this instance before the framework browser that reports
        // through it is built.
        connectionCallback.setInternalConnectionCallback(this);
        this.b = new MediaBrowser(context, componentName, connectionCallback.mConnectionCallbackFwk, this.c);
    }

    /**
     * The framework browser is connected: the service's messenger (in its extras) gets this
     * client's callback messenger registered, and the media session token is taken from it.
     * f is then a TaggedCallback of kind 1, whose sendMessage sends to the service's messenger
     * (payload) with the root hints as host.
     */
    @Override
    public void onConnected() {
        Bundle extras;
        try {
            extras = this.b.getExtras();
        } catch (IllegalStateException e) {
            Log.e("MediaBrowserCompat", "Unexpected IllegalStateException", e);
            return;
        }
        if (extras == null) {
            return;
        }
        IBinder serviceBinder = BundleCompat.getBinder(extras, "extra_messenger");
        if (serviceBinder != null) {
            this.f = new TaggedCallback(1, this.c, new Messenger(serviceBinder), false);
            this.g = new Messenger(this.d);
            this.d.setCallbacksMessenger(this.g);
            Bundle data = new Bundle();
            data.putString("data_package_name", this.a.getPackageName());
            data.putInt("data_calling_pid", android.os.Process.myPid());
            data.putBundle("data_root_hints", this.c);
            try {
                // 6 asks the service to register the callback messenger.
                this.f.sendMessage(6, data, this.g);
            } catch (RemoteException e) {
                Log.i("MediaBrowserCompat", "Remote error registering client messenger.");
            }
        }
        IMediaSession sessionBinder = IMediaSession.Stub.asInterface(BundleCompat.getBinder(extras, "extra_session_binder"));
        if (sessionBinder != null) {
            this.h = MediaSessionCompat.Token.fromToken(this.b.getSessionToken(), sessionBinder);
        }
    }

    /** The service went away: its messenger, this client's messenger and the session token are dropped. */
    @Override
    public void onConnectionSuspended() {
        this.f = null;
        this.g = null;
        this.h = null;
        this.d.setCallbacksMessenger(null);
    }

    @Override
    public void onConnectionFailed() {
    }

    /** The framework browser makes the service connection itself, so the service never reports it here. */
    @Override
    public void onServiceConnected(Messenger callback, String root, MediaSessionCompat.Token session, Bundle extra) {
    }

    @Override
    public void onConnectionFailed(Messenger callback) {
    }

    /**
     * Children of parentId sent by the service to this client's messenger go to the subscription
     * callback kept for that id in e; a null list is reported as an error.
     */
    @Override
    public void onLoadChildren(Messenger callback, String parentId, List<MediaBrowserCompat.MediaItem> list, Bundle options, Bundle notifyChildrenChangedOptions) {
        if (this.g != callback) {
            return;
        }
        // e holds one subscription callback per parent id.
        MediaBrowserCompat.SubscriptionCallback subscriptionCallback = (MediaBrowserCompat.SubscriptionCallback) this.e.get(parentId);
        if (subscriptionCallback == null) {
            if (MediaBrowserHolder.b) {
                Log.d("MediaBrowserCompat", "onLoadChildren for id that isn't subscribed id=" + parentId);
            }
            return;
        }
        if (options == null) {
            if (list == null) {
                subscriptionCallback.onError(parentId);
            } else {
                subscriptionCallback.onChildrenLoaded(parentId, list);
            }
        } else if (list == null) {
            subscriptionCallback.onError(parentId, options);
        } else {
            subscriptionCallback.onChildrenLoaded(parentId, list, options);
        }
    }
}
