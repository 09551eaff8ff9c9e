package app.reader;

import android.graphics.Bitmap;

import app.ui5.ResultCallback;
import app.error.RequestError;

/** Applies the loaded bitmap to {@link TextOnImageFragment}, or its fallback bitmap on error. */
public final class BitmapLoadCallback implements ResultCallback {

    public final TextOnImageFragment handler;

    public BitmapLoadCallback(TextOnImageFragment imageScaleHandler) {
        this.handler = imageScaleHandler;
    }

    @Override
    public void onResult(Object bitmap) {
        TextOnImageFragment ctx = this.handler;
        // The decoded bitmap is kept on the handler before it is applied.
        ctx.decodedBitmap = (Bitmap) bitmap;
        ctx.applyBitmap(ctx.decodedBitmap);
    }

    @Override
    public void onError(RequestError error) {
        // On error, decodedBitmap keeps its previous value and only the fallback is shown.
        this.handler.applyBitmap(this.handler.fallbackBitmap);
    }
}
