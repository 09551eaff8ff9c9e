package app.ui5;

import app.reader.GestureListener;
import app.zoom.ZoomableImageView;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

/**
 * Sets up an image that can react to zooming and tapping.
 */
public final class ZoomTapImageView extends ZoomableImageView {

    public final GestureDetector gestureDetector;
    public Drawable drawable;
    public StateHolder tapListener = null;

    public ZoomTapImageView(FragmentActivity context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureListener(3, this));
    }

    public StateHolder getOnScreenTapListener() {
        return tapListener;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the drawable's aspect ratio. A 400x300 drawable at width 800 gives height
        // 600. An intrinsic width of 0 throws ArithmeticException.
        if (drawable != null) {
            // Maintain the aspect ratio of the drawable
            int wpw = MeasureSpec.getSize(widthMeasureSpec);
            int wph = drawable.getIntrinsicHeight() * wpw / drawable.getIntrinsicWidth();
            setMeasuredDimension(wpw, wph);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is never called, so ZoomableImageView's onTouchEvent gets no events
        // here. Only the detector sees them.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The drawable is kept so onMeasure can read its intrinsic size.
        this.drawable = drawable;
        super.setImageDrawable(drawable);
    }

    /**
     * Set the screen tap listener to be used with this view.
     *
     * @param listener the tap listener
     */
    public void setOnScreenTapListener(StateHolder listener) {
        this.tapListener = listener;
    }
}
