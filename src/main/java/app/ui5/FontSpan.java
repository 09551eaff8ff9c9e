/*
 * Applies a typeface, and optionally a text size in dp, to the paint used both for drawing and for
 * measuring text. The same applyStyle runs in both paths, so measured and drawn text get the same
 * metrics.
 */
package app.ui5;

import app.ui4.BaseActivity;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * A span that applies a typeface and an optional text size in dp.
 */
public final class FontSpan extends MetricAffectingSpan {
    public final BaseActivity activity;
    public final Typeface typeface;
    public final float textSize;

    public FontSpan(Typeface typeface) {
        this.typeface = typeface;
        this.textSize = 0.0F;
        this.activity = null;
    }

    public FontSpan(Typeface typeface, BaseActivity activity, float textSize) {
        this.typeface = typeface;
        this.textSize = textSize;
        this.activity = activity;
    }

    public final void applyStyle(TextPaint textPaint) {
        if (typeface != null) {
            // Style bits the paint already asks for but the new typeface lacks are emulated. A
            // bold base on a regular typeface gets fake bold, and an italic base gets a -0.25
            // skew.
            int fake = (textPaint.getTypeface() == null ? 0 : textPaint.getTypeface().getStyle()) & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                textPaint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                textPaint.setTextSkewX(-0.25F);
            }
            textPaint.setTypeface(typeface);
        }
        // A size is applied only when it is positive and an activity exists to supply display
        // metrics; for example, 16 dp at density 2 gives 32 px. The one-argument constructor
        // leaves both unset, so the size is left alone.
        if (textSize > 0.0F && activity != null) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,
                    activity.getResources().getDisplayMetrics());
            textPaint.setTextSize(px);
        }
        // The flag is ORed in, so flags already on the paint are kept.
        int subpixelFlag = 128;
        textPaint.setFlags(textPaint.getFlags() | subpixelFlag);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        this.applyStyle(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        this.applyStyle(textPaint);
    }
}
