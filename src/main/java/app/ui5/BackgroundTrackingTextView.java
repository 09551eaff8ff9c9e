/*
 * Records the first color passed to setBackgroundColor, so callers can read the original
 * background even after the view's background has been changed.
 */
package app.ui5;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Creates a TextView that stores the first background color set on it.
 */
public final class BackgroundTrackingTextView extends AppCompatTextView {

    public int backColor;
    public boolean colorSet = false;

    public BackgroundTrackingTextView(Context context) {
        super(context);
    }

    public int getBackColor() {
        return backColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Only the first call is remembered; later colors still paint the view but leave backColor
        // as it was.
        if (!colorSet) {
            backColor = color;
            colorSet = true;
        }
    }
}
