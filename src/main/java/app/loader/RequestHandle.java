package app.loader;

import com.bumptech.glide.manager.h_2;

import app.request.Request;
import app.request.ResourceListener;

/**
 * Pairs a Request with the callbacks that receive its loaded resource and listeners.
 */
public interface RequestHandle extends h_2 {

    void setRequest(Request request);

    Request getRequest();

    void onResourceReady(Object resource);

    void addListener(ResourceListener listener);

    void clear();

    void pause();

}
