package app.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that slowly pans and zooms on its own while it is shown. The image first covers the
 * view's bounds; then it zooms in by a fifth and drifts across, and back, over one cycle. While
 * paused the motion stops where it is; resuming sets resumeTime so the pause is not counted.
 */
public class ZoomableImageView extends AppCompatImageView {

    /** Length of one zoom-in-and-out cycle, in milliseconds. */
    private static final long CYCLE = 20000L;
    /** Extra zoom at the middle of a cycle. */
    private static final float MAX_EXTRA_ZOOM = 0.2f;

    public final Rect bounds = new Rect();
    public final Matrix matrix = new Matrix();
    public boolean paused = false;
    public long resumeTime = System.currentTimeMillis();
    public long elapsed = 0L;
    public float baseScale = 1.0f;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        fitImage();
        applyTransform();
    }

    /** Works out the scale at which the drawable covers the bounds. */
    public void fitImage() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || bounds.width() <= 0 || bounds.height() <= 0) {
            baseScale = 1.0f;
            return;
        }
        baseScale = Math.max((float) bounds.width() / d.getIntrinsicWidth(),
                (float) bounds.height() / d.getIntrinsicHeight());
    }

    /** Sets the image matrix for the time run so far. */
    public void applyTransform() {
        Drawable d = getDrawable();
        if (d == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // 0 -> 1 -> 0 over one cycle
        float phase = (float) (elapsed % CYCLE) / CYCLE;
        float t = phase < 0.5f ? phase * 2.0f : (1.0f - phase) * 2.0f;
        float scale = baseScale * (1.0f + MAX_EXTRA_ZOOM * t);
        float imgW = d.getIntrinsicWidth() * scale;
        float imgH = d.getIntrinsicHeight() * scale;
        // Drift from the top-left overflow towards the bottom-right one.
        float dx = bounds.left - (imgW - bounds.width()) * t;
        float dy = bounds.top - (imgH - bounds.height()) * t;
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (bounds == null) {
            // called from the super constructor, before the fields are set
            return;
        }
        elapsed = 0L;
        resumeTime = System.currentTimeMillis();
        fitImage();
        applyTransform();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!paused) {
            long now = System.currentTimeMillis();
            elapsed += Math.max(0L, now - resumeTime);
            resumeTime = now;
            applyTransform();
        }
        super.onDraw(canvas);
        if (!paused && getDrawable() != null) {
            postInvalidateOnAnimation();
        }
    }
}
