/*
 * Static helpers that set a window's display-cutout mode on its layout parameters and create
 * PrecomputedText parameter builders from a paint.
 */
package app.notification;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

public abstract class WindowCutouts
{
    /*
     * Lets the window extend into the display cutout on every edge.
     */
    public static void setCutoutAlways(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    public static android.text.PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new android.text.PrecomputedText.Params.Builder(paint);
    }

    /**
     * Short-edges mode lets the window reach into cutouts on the short screen edges only.
     */
    public static void setCutoutShortEdges(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
