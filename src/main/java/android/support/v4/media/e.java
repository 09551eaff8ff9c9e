package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.collection.ArrayMap;

import app.feed.TaggedCallback;

public class e implements c_2 {
    public TaggedCallback f;
    public Messenger g;
    public MediaSessionCompat.Token h;
    public final a_2 d = new a_2(this);
    public final ArrayMap e = new ArrayMap();
    public final Context a;
    public final Bundle c;
    public final MediaBrowser b;

    public e(Context context, ComponentName componentName, d connectionCallback) {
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
}
