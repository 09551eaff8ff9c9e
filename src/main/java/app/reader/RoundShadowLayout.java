/*
 * Frame layout that draws, behind its children, a rounded rectangle inset by the padding on every
 * side, with a soft dark shadow. The fill's alpha is 1 of 255, so mostly the shadow shows.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/** Frame that draws a nearly transparent rounded rectangle with a soft drop shadow, inset by the padding. */
public final class RoundShadowLayout extends FrameLayout {
    public final int padding;
    public final Paint paint;
    public final RectF rect;
    public final float cornerRadius;

    public RoundShadowLayout(FragmentActivity fragmentActivity, int padding, int shadowRadius) {
        super(fragmentActivity);
        this.padding = padding;
        // The corner radius is a third of the padding; for example, a 30 px padding gives 10 px
        // corners.
        this.cornerRadius = padding / 3.0f;
        this.rect = new RectF();
        Paint paint = new Paint(1);
        this.paint = paint;
        paint.setColor(Color.argb(1, 255, 255, 255));
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.argb(90, 0, 0, 0));
        // FrameLayout calls onDraw only after setWillNotDraw(false). Layer type 1 is the software
        // layer, which draws the paint's shadow layer around the shape.
        setWillNotDraw(false);
        setClipToPadding(false);
        setLayerType(1, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int i = this.padding;
        this.rect.set(i, i, getWidth() - i, getHeight() - i);
        canvas.drawRoundRect(this.rect, this.cornerRadius, this.cornerRadius, this.paint);
        super.onDraw(canvas);
    }
}
