/*
 * Draws a horizontal seek bar on a canvas: a track, a filled progress segment and a round thumb,
 * with an 11 dp margin at each end. The bar is mirrored for right-to-left layouts. Progress, min
 * and max are plain fields; the color and progress setters trigger a redraw, but setMin and setMax
 * do not. Touches go to a MultiTouchListener, and positionToProgress turns a touch x into a value
 * using the same geometry as onDraw.
 */
package app.ui5;

import app.network.AppUtils;
import app.reader.MultiTouchListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/*
    A simple custom seek bar drawn on a canvas.
*/
public final class SeekBar extends View {

    public int barColor;
    /**
     * When true, onDraw adds a translucent 11 dp gray circle behind the thumb.
     */
    public boolean showTouchHalo = false;
    public int max;
    public int min;
    public int progress;
    public int progressColor;
    public SeekListener seekListener;
    public SeekBar(Context context) {
        super(context);
        addOnLayoutChangeListener(new SeekBarLayoutListener());
        min = 0;
        max = 100;
        barColor = Color.LTGRAY;
        progressColor = Color.GRAY;
        setOnTouchListener(new MultiTouchListener(6, this));
    }

    public final int dpToPx(int dp) {
        return AppUtils.dpToPx(getContext(), dp);
    }

    /**
     * Must be non-zero, because onDraw and positionToProgress both divide by it.
     */
    private int getRange() {
        return max - min;
    }

    public int getBarColor() {
        return barColor;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressColor() {
        return progressColor;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        if (w > 0) {
            // h is the content height between the paddings; the track and thumb are centered
            // vertically in it.
            int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int thickness = dpToPx(3);
            // m is the margin kept at each end, equal to the 11 dp halo radius, so a thumb at min
            // or max keeps its circles inside the view.
            int m = dpToPx(11);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(getBarColor());
            // Draw bar
            int l = m + getPaddingLeft();
            int r = w - m - getPaddingRight();
            int t = (h - thickness) / 2 + getPaddingTop();
            int b = t + thickness;
            canvas.drawRect(new Rect(l, t, r, b), p);
            // Draw seeker
            int progressWidth = w - m * 2 - getPaddingLeft() - getPaddingRight();
            // Integer pixel offset of the thumb. With width 222, 11 px margins and no padding,
            // progressWidth is 200, so progress 25 in 0..100 gives 50.
            int progressX = progressWidth * (getProgress() - getMin()) / getRange();
            Rect seekRect;
            int haloX; // Position of halo
            // In RTL the filled part runs leftwards from the right end, so the thumb sits
            // progressX pixels to the left of r.
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                haloX = r - progressX;
                seekRect = new Rect(haloX, t, r, b);
            } else {
                haloX = l + progressX;
                seekRect = new Rect(l, t, haloX, b);
            }
            p.setColor(getProgressColor());
            canvas.drawRect(seekRect, p);
            float haloY = getPaddingTop() + h / 2f;
            if (showTouchHalo) {
                // Draw translucent circle for touch
                p.setColor(Color.GRAY);
                p.setAlpha(100);
                canvas.drawCircle(haloX, haloY, dpToPx(11), p);
            }
            // Draw opaque circle of same color
            p.setColor(getProgressColor());
            p.setAlpha(255);
            canvas.drawCircle(haloX, haloY, dpToPx(7), p);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getMeasuredWidth();
        // Height is always 24 dp plus vertical padding, whatever the parent offers; only the width
        // comes from the default measure.
        int desiredHeight = getPaddingTop() + dpToPx(24) + getPaddingBottom();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Maps a touch x to a value. At a density of 1 and no padding, width 222 gives seekWidth 200.
     * Touching at 111 gives value 50 when the range is 100. The value is clamped to 0..range and mirrored for RTL
     * before min is added. seekWidth must be positive.
     */
    public static int positionToProgress(SeekBar seeker, int position) {
        int range = seeker.getRange();
        int width = seeker.getWidth();
        int seekWidth = width - seeker.dpToPx(11) * 2 - seeker.getPaddingLeft() - seeker.getPaddingRight(); // 11 dp margin at each end, as in onDraw
        int seekPoint = position - seeker.dpToPx(11) - seeker.getPaddingLeft();
        // Integer division truncates toward zero, so a touch left of the track gives zero or a
        // negative value, which the next line clamps to 0.
        int value = seekPoint * range / seekWidth;
        value = Math.max(0, Math.min(value, range));
        // Mirroring after clamping keeps the RTL result within 0..range as well.
        if (seeker.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            value = range - value;
        }
        return seeker.getMin() + value;
    }

    public void setBarColor(int value) {
        this.barColor = value;
        invalidate();
    }

    /**
     * Unlike the color and progress setters, this does not invalidate, so the change shows only at
     * the next redraw.
     */
    public void setMax(int value) {
        this.max = value;
    }

    public void setMin(int value) {
        this.min = value;
    }

    public void setOnSeekBarChangeListener(SeekListener listener) {
        this.seekListener = listener;
    }

    public void setProgress(int value) {
        this.progress = value;
        invalidate();
    }

    public void setProgressColor(int value) {
        this.progressColor = value;
        invalidate();
    }
}
