package com.bumptech.glide.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bumptech.glide.util.Util;
import com.google.common.util.concurrent.z_2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Draw listener on an activity's decor view (b) for its waiter (c). On a draw it posts z_2 kind 7
 * to the main thread, which unblocks hardware bitmaps, marks the first frame as drawn, removes this
 * listener and forgets the pending activities.
 */
public final class FirstDrawListener implements ViewTreeObserver.OnDrawListener {
    public final View b;
    public final Waiter c;

    public FirstDrawListener(Waiter c, View b) {
        this.c = c;
        this.b = b;
    }

    @Override
    public void onDraw() {
        Util.postOnUiThread(new z_2(7, this, this, false));
    }

    /** Waits for the first drawn frame of the activities registered with it. */
    public static final class Waiter {
        /** Activities whose first frame is still awaited. */
        public final Set<Activity> b = Collections.newSetFromMap(new WeakHashMap<>());
        /** Set once any registered activity has drawn a frame. */
        public volatile boolean c;

        /** Listens for the first draw of the activity's window, once per activity and only until a frame was drawn. */
        public void registerSelf(Activity activity) {
            if (c || !b.add(activity)) {
                return;
            }
            View view = activity.getWindow().getDecorView();
            view.getViewTreeObserver().addOnDrawListener(new FirstDrawListener(this, view));
        }
    }
}
