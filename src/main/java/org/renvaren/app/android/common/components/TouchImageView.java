package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import app.reader.GestureListener;
import app.reader.ImageTouchListener;
import app.reader.ZoomGestureListener;
import app.ui5.FlingRunnable;
import app.ui5.TouchMode;

/**
 * An ImageView that fits its image into the view and lets the user zoom it with a pinch or a
 * double tap, drag it while zoomed and fling it. The zoom is kept between minZoom and maxZoom; a
 * pinch may stretch a little beyond and then animates back.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * A pinch may go this far below minZoom or above maxZoom before the view springs back.
     */
    private static final float SUPER_MIN_MULTIPLIER = 0.75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    public final Context context;
    /**
     * The image matrix: scale and translation of the drawable inside the view.
     */
    public final Matrix matrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public TouchMode state = TouchMode.NONE;

    /**
     * Zoom relative to the image fitted to the view: 1 is fitted.
     */
    public float currentZoom = 1f;
    public float minZoom = 1f;
    public float maxZoom = 3f;
    public float superMinZoom = SUPER_MIN_MULTIPLIER;
    public float superMaxZoom = 3f * SUPER_MAX_MULTIPLIER;

    public int viewWidth;
    public int viewHeight;
    /**
     * Size of the image when fitted to the view (zoom 1).
     */
    public float matchViewWidth;
    public float matchViewHeight;

    public FlingRunnable fling;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public GestureDetector.OnDoubleTapListener doubleTapListener;
    /**
     * A touch listener set by the user of the view; it is given every event after the view's own
     * handling.
     */
    public OnTouchListener userTouchListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(3, this));
        gestureDetector = new GestureDetector(context, new GestureListener(4, this));
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setState(this, TouchMode.NONE);
        super.setOnTouchListener(new ImageTouchListener(this));
    }

    public static void setState(TouchImageView view, TouchMode mode) {
        view.state = mode;
    }

    public static float getImageWidth(TouchImageView view) {
        return view.matchViewWidth * view.currentZoom;
    }

    public static float getImageHeight(TouchImageView view) {
        return view.matchViewHeight * view.currentZoom;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImageToView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        viewWidth = measureSize(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec), drawable.getIntrinsicWidth());
        viewHeight = measureSize(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), drawable.getIntrinsicHeight());
        setMeasuredDimension(viewWidth, viewHeight);
        fitImageToView();
    }

    private static int measureSize(int mode, int size, int drawableSize) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(drawableSize, size);
            default:
                return drawableSize;
        }
    }

    /**
     * Fits the image into the view, centred (as FIT_CENTER), and resets the zoom to 1.
     */
    public final void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float redundantXSpace = viewWidth - scale * drawableWidth;
        float redundantYSpace = viewHeight - scale * drawableHeight;
        matchViewWidth = viewWidth - redundantXSpace;
        matchViewHeight = viewHeight - redundantYSpace;
        currentZoom = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(redundantXSpace / 2, redundantYSpace / 2);
        fixTrans();
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back so that it covers the view on each axis where it is larger than the
     * view, and stays inside the view where it is smaller.
     */
    public final void fixTrans() {
        matrix.getValues(matrixValues);
        float fixTransX = getFixTrans(matrixValues[Matrix.MTRANS_X], viewWidth, getImageWidth(this));
        float fixTransY = getFixTrans(matrixValues[Matrix.MTRANS_Y], viewHeight, getImageHeight(this));
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * As fixTrans, and then centres the image on each axis where it is smaller than the view.
     */
    public final void fixScaleTrans() {
        fixTrans();
        matrix.getValues(matrixValues);
        if (getImageWidth(this) < viewWidth) {
            matrixValues[Matrix.MTRANS_X] = (viewWidth - getImageWidth(this)) / 2;
        }
        if (getImageHeight(this) < viewHeight) {
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - getImageHeight(this)) / 2;
        }
        matrix.setValues(matrixValues);
    }

    private static float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    /**
     * Scales by deltaScale around the focus point. The zoom is held within minZoom..maxZoom, or
     * within the wider superMinZoom..superMaxZoom when stretchImageToSuper is set.
     */
    public final void scaleImage(double deltaScale, float focusX, float focusY, boolean stretchImageToSuper) {
        float lowerScale = stretchImageToSuper ? superMinZoom : minZoom;
        float upperScale = stretchImageToSuper ? superMaxZoom : maxZoom;
        float origScale = currentZoom;
        currentZoom *= deltaScale;
        if (currentZoom > upperScale) {
            currentZoom = upperScale;
            deltaScale = upperScale / origScale;
        } else if (currentZoom < lowerScale) {
            currentZoom = lowerScale;
            deltaScale = lowerScale / origScale;
        }
        matrix.postScale((float) deltaScale, (float) deltaScale, focusX, focusY);
        fixScaleTrans();
    }

    /**
     * Converts a point on the view to a point on the drawable, optionally clipped to the
     * drawable's bounds.
     */
    public final PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        matrix.getValues(matrixValues);
        float origW = getDrawable().getIntrinsicWidth();
        float origH = getDrawable().getIntrinsicHeight();
        float finalX = (x - matrixValues[Matrix.MTRANS_X]) * origW / getImageWidth(this);
        float finalY = (y - matrixValues[Matrix.MTRANS_Y]) * origH / getImageHeight(this);
        if (clipToBitmap) {
            finalX = Math.min(Math.max(finalX, 0), origW);
            finalY = Math.min(Math.max(finalY, 0), origH);
        }
        return new PointF(finalX, finalY);
    }

    /**
     * Converts a point on the drawable to a point on the view.
     */
    public static PointF transformCoordBitmapToTouch(TouchImageView view, float bx, float by) {
        view.matrix.getValues(view.matrixValues);
        float px = bx / view.getDrawable().getIntrinsicWidth();
        float py = by / view.getDrawable().getIntrinsicHeight();
        float finalX = view.matrixValues[Matrix.MTRANS_X] + getImageWidth(view) * px;
        float finalY = view.matrixValues[Matrix.MTRANS_Y] + getImageHeight(view) * py;
        return new PointF(finalX, finalY);
    }
}
