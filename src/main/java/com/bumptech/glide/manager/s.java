package com.bumptech.glide.manager;

/**
 * Several small holders in one class; kind says which one an instance is. Kind 3 is a configured
 * text value (d) with the asset file it is read from (e); c says whether a blank value may be
 * reloaded from that file.
 */
public final class s {
    public final int kind;
    public boolean c;
    public Object d;
    public Object e;

    public s(int kind) {
        this.kind = kind;
    }
}
