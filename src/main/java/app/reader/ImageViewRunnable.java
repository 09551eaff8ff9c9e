package app.reader;

/** Shows the image bitmap, or clears the pending load and applies the pending update of {@link ImageScaleHandler}. */
public final class ImageViewRunnable implements Runnable {
    public final ImageScaleHandler handler;
    public final int mode;

    public ImageViewRunnable(ImageScaleHandler imageScaleHandler, int mode) {
        this.mode = mode;
        this.handler = imageScaleHandler;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                ImageScaleHandler ctx = this.handler;
                ctx.imageView.setImageBitmap(ctx.imageBitmap);
                // A new bitmap can change the view's measured size, so a layout is requested.
                ctx.imageView.requestLayout();
                return;
            default:
                ImageScaleHandler ctx2 = this.handler;
                // The pending load is cleared before the pending update is applied.
                ctx2.pendingLoad = null;
                ImageScaleHandler.applyPendingUpdate(ctx2);
                return;
        }
    }
}
