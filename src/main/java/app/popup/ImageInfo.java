package app.popup;

import android.graphics.drawable.BitmapDrawable;

/** Data holder for popup content. */
public final class ImageInfo {
    /**
     * Width and height start at zero and are not taken from icon here.
     */
    public BitmapDrawable icon;
    public String text;
    public int width;
    public int height;
}
