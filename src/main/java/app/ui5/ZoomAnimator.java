package app.ui5;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

import org.renvaren.app.android.common.components.TouchImageView;

/**
 * Zooms to targetZoom over 500 ms while sliding the focus point toward the view center. It reposts
 * itself every frame until done.
 */
public final class ZoomAnimator implements Runnable {

    public final PointF endFocus;
    public final float focusX;
    public final float focusY;
    public final PointF startFocus;
    public final long startTime;
    public final float startZoom;
    public final float targetZoom;
    public final AccelerateDecelerateInterpolator interpolator;
    public final boolean stretchToSuper;
    public final TouchImageView view;

    public ZoomAnimator(TouchImageView v, float targetZoom, float focusX, float focusY, boolean stretchImageToSuper) {
        view = v;
        interpolator = new AccelerateDecelerateInterpolator();
        // The state stays ANIMATE_ZOOM until run reaches t = 1, which then sets NONE.
        TouchImageView.setState(v, TouchMode.ANIMATE_ZOOM);

        startTime = System.currentTimeMillis();
        startZoom = v.currentZoom;
        this.targetZoom = targetZoom;
        stretchToSuper = stretchImageToSuper;
        // The focus is kept in bitmap coordinates so it stays on the same image point while the
        // scale changes.
        PointF pw = v.transformCoordTouchToBitmap(focusX, focusY, false);
        this.focusX = pw.x;
        this.focusY = pw.y;
        startFocus = TouchImageView.transformCoordBitmapToTouch(v, this.focusX, this.focusY);
        endFocus = new PointF(v.viewWidth / 2, v.viewHeight / 2);
    }

    @Override
    public void run() {
        float t = interpolate();
        // The zoom is interpolated and then divided by the current scale to give a step relative
        // to where the image is now. Start 1, target 3, t 0.5 gives zoom 2; at a current scale of
        // 1.5 the delta is about 1.333.
        double deltaScale = calculateDeltaScale(t);
        view.scaleImage(deltaScale, focusX, focusY, stretchToSuper);
        translateImageToCenterFocus(t);
        view.fixScaleTrans();
        view.setImageMatrix(view.matrix);
        // Elapsed time is capped at 1 and the interpolator maps 1 to 1, so the last frame always
        // reaches t = 1 and ends the loop.
        if (t < 1f) {
            view.postOnAnimation(this);
        } else {
            TouchImageView.setState(view, TouchMode.NONE);
        }
    }

    /**
     * Interpolate between where the image should start and end in order to translate
     * the image to the correct focus location.
     */
    private void translateImageToCenterFocus(float t) {
        float targetX = startFocus.x + t * (endFocus.x - startFocus.x);
        float targetY = startFocus.y + t * (endFocus.y - startFocus.y);
        PointF curr = TouchImageView.transformCoordBitmapToTouch(view, focusX, focusY);
        // Moves by the gap between where the focus point is now and where it should be at time t.
        view.matrix.postTranslate(targetX - curr.x, targetY - curr.y);
    }

    /**
     * This function will transform the coordinates in the range [0,1] to the range
     * [0,1], following the slope of the curve.
     *
     * @return A float less than or equal to one, and greater than or equal to zero.
     */
    private float interpolate() {
        long currTime = System.currentTimeMillis();
        float elapsed = (currTime - startTime) / 500.0F;
        elapsed = Math.min(1f, elapsed);
        return interpolator.getInterpolation(elapsed);
    }

    /**
     * Use interpolated values to figure out what the next zoom increment should be.
     *
     * @param t A float between 0 and 1 representing time elapsed for the animation.
     * @return The double value that should be used to scale the image;
     */
    private double calculateDeltaScale(float t) {
        double zoom = startZoom + t * (targetZoom - startZoom);
        return zoom / view.currentZoom;
    }
}
