package app.reader;

/** Shows the image bitmap, or clears the pending load and applies the pending update of {@link TextOnImageFragment}. */
public final class ImageViewRunnable implements Runnable {
    public final TextOnImageFragment handler;
    public final int mode;

    public ImageViewRunnable(TextOnImageFragment imageScaleHandler, int mode) {
        this.mode = mode;
        this.handler = imageScaleHandler;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                TextOnImageFragment ctx = this.handler;
                ctx.previewView.setImageBitmap(ctx.outputBitmap);
                // A new bitmap can change the view's measured size, so a layout is requested.
                ctx.previewView.requestLayout();
                return;
            default:
                TextOnImageFragment ctx2 = this.handler;
                // The pending load is cleared before the pending update is applied.
                ctx2.pendingRender = null;
                TextOnImageFragment.flushQueuedText(ctx2);
                return;
        }
    }
}
