package com.google.gson.internal;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;

/**
 * Several small helpers in one class; kind says which one an instance is. Kind 11 is the disk
 * cache used when no real one could be made: it holds nothing, so every read misses and writes,
 * deletes and clears do nothing. Kinds 22 and 23 are the application's helper and type-adapter
 * holders, which carry no state of their own.
 */
public final class e implements DiskCache {
    public final int kind;

    public e(int kind) {
        this.kind = kind;
    }

    @Override
    public File get(Key key) {
        return null;
    }

    @Override
    public void put(Key key, DiskCache.Writer writer) {
    }

    @Override
    public void delete(Key key) {
    }

    @Override
    public void clear() {
    }
}
