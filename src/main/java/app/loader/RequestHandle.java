/*
 * Declares a Glide lifecycle listener that also holds a request, takes a ready resource and
 * listeners, and can clear or pause.
 */
package app.loader;

import com.bumptech.glide.manager.LifecycleListener;

import app.request.ResourceListener;

import request.Request;

public interface RequestHandle extends LifecycleListener {

    void setRequest(Request request);

    Request getRequest();

    void onResourceReady(Object resource);

    void addListener(ResourceListener listener);

    void clear();

    void pause();

}
