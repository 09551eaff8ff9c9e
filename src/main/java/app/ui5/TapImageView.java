/*
 * Shows an image that sizes itself to the drawable's aspect ratio at the offered width, and hands
 * every touch event to a GestureDetector built with a GestureListener. The tap listener is only
 * stored here and returned by its getter.
 */
package app.ui5;

import app.reader.GestureListener;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

/**
 * Creates an Image View that can be tapped.
 */
public final class TapImageView extends ImageView {

    public final GestureDetector gestureDetector;
    /**
     * Reference to the last drawable passed to setImageDrawable, kept so onMeasure can read its
     * intrinsic size.
     */
    public Drawable drawable;
    public StateHolder tapListener = null;

    public TapImageView(FragmentActivity context) {
        super(context, null);
        gestureDetector = new GestureDetector(context, new GestureListener(2, this));
    }

    public StateHolder getOnScreenTapListener() {
        return tapListener;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (drawable != null) {
            // Maintain the aspect ratio of the drawable
            int wpw = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the width at the drawable's aspect ratio: a 400x300 drawable offered
            // 800 px of width measures 800x600. The drawable needs a non-zero intrinsic width,
            // since this divides by it.
            int wph = drawable.getIntrinsicHeight() * wpw / drawable.getIntrinsicWidth();
            setMeasuredDimension(wpw, wph);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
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
