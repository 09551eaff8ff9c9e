package com.bumptech.glide.manager;

import androidx.fragment.app.FragmentActivity;

/**
 * Told of each activity a request manager is made for, before its first frame is drawn.
 */
public interface ActivityFrameWaiter {
    void b(FragmentActivity activity);
}
