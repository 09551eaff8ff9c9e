package app.reader;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** Applies the loaded bitmap to {@link TextOnImageFragment}, or its fallback bitmap on error. */
public final class BitmapLoadCallback implements RequestListener<Bitmap> {

    public final TextOnImageFragment handler;

    public BitmapLoadCallback(TextOnImageFragment imageScaleHandler) {
        this.handler = imageScaleHandler;
    }

    @Override
    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        TextOnImageFragment ctx = this.handler;
        // A load of a background since replaced (a new one chosen or cropped meanwhile) is dropped.
        if (model != ctx.sourceBitmap) return false;
        // The decoded bitmap is kept on the handler before it is applied.
        ctx.fallbackBitmap = bitmap;
        ctx.renderImage(ctx.fallbackBitmap);
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException error, Object model, Target<Bitmap> target, boolean isFirstResource) {
        if (model != this.handler.sourceBitmap) return false;
        // On error, fallbackBitmap keeps its previous value and only the fallback is shown.
        this.handler.renderImage(this.handler.fallbackBitmap);
        return false;
    }
}
