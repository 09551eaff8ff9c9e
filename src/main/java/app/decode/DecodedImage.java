package app.decode;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Util;

/**
 * A decoded image handed on as a resource. Kind 2 holds an animated drawable; its size counts two
 * ARGB_8888 frames of its intrinsic size, and recycling stops the animation.
 */
public final class DecodedImage implements Resource {
    public final int kind;
    public final Object value;

    public DecodedImage(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Class getResourceClass() {
        return Drawable.class;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public int getSize() {
        AnimatedImageDrawable drawable = (AnimatedImageDrawable) value;
        return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * Util.getBytesPerPixel(Bitmap.Config.ARGB_8888) * 2;
    }

    @Override
    public void recycle() {
        AnimatedImageDrawable drawable = (AnimatedImageDrawable) value;
        drawable.stop();
        drawable.clearAnimationCallbacks();
    }
}
