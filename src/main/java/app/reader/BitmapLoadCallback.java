package app.reader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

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
        apply(model, bitmap);
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException error, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // On error, fallbackBitmap keeps its previous value and only the fallback is shown.
        apply(model, null);
        return false;
    }

    /**
     * Glide calls back on its own thread; the result is applied on the main thread, which replaces
     * the background and draws, so the two never interleave. A load of a background since replaced
     * (a new one chosen or cropped meanwhile) is dropped there.
     */
    private void apply(Object model, Bitmap blurred) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TextOnImageFragment ctx = this.handler;
            if (model != ctx.sourceBitmap) return;
            // The decoded bitmap is kept on the handler before it is applied.
            if (blurred != null) ctx.fallbackBitmap = blurred;
            ctx.renderImage(ctx.fallbackBitmap);
        });
    }
}
