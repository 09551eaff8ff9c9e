/*
 * Mutable holder grouping a minimum, current and maximum scale with an ImageView scale type.
 */
package app.ui5;

import android.widget.ImageView;

public final class ScaleConfig {
    public float minScale;
    public float currentScale;
    public float maxScale;
    public ImageView.ScaleType scaleType;

    public ScaleConfig() {
    }
}
