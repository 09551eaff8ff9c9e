/*
 * Animates a fling of a TouchImageView. The constructor puts the view in FLING mode and starts an
 * OverScroller from the image's current translation, with bounds worked out from the image and
 * view sizes. run then applies each step of the scroller's movement to the view's matrix and
 * reposts itself on the next animation frame. The scroller lives in the value field of a
 * BooleanHolder and is cast back each time it is used.
 */
package app.ui5;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.OverScroller;

import app.util.BooleanHolder;

import org.renvaren.app.android.common.components.TouchImageView;

/**
 * A {@link Runnable} for animating the fling of an ImageView.
 */
public final class FlingRunnable implements Runnable {

    public int lastX;
    public int lastY;
    public BooleanHolder scrollerHolder;
    public final TouchImageView view;

    public FlingRunnable(TouchImageView vi, int velocityX, int velocityY) {
        view = vi;
        TouchImageView.setState(vi, TouchMode.FLING);
        Context context = vi.context;
        scrollerHolder = new BooleanHolder();
        scrollerHolder.value = new OverScroller(context);

        vi.matrix.getValues(vi.matrixValues); // read the current translation of the image
        int startX = (int) vi.matrixValues[Matrix.MTRANS_X];
        int startY = (int) vi.matrixValues[Matrix.MTRANS_Y];
        int minX;
        int maxX;
        int minY;
        int maxY;
        // When the image is wider than the view, x may range from viewWidth minus the image width
        // up to 0. For example, an image 1500 wide in a 1000 view gives -500..0. Otherwise min and
        // max both equal startX, so there is no horizontal movement.
        if (TouchImageView.getImageWidth(vi) > vi.viewWidth) {
            minX = vi.viewWidth - (int) TouchImageView.getImageWidth(vi);
            maxX = 0;
        } else {
            minX = maxX = startX;
        }
        if (TouchImageView.getImageHeight(vi) > vi.viewHeight) {
            minY = vi.viewHeight - (int) TouchImageView.getImageHeight(vi);
            maxY = 0;
        } else {
            minY = maxY = startY;
        }
        OverScroller fling = (OverScroller) scrollerHolder.value;
        fling.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        lastX = startX;
        lastY = startY;
    }

    @Override
    public void run() {
        if (((OverScroller) scrollerHolder.value).isFinished()) {
            scrollerHolder = null;
            return;
        }
        OverScroller scroller = (OverScroller) scrollerHolder.value;
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int newX = scroller.getCurrX();
        int newY = scroller.getCurrY();
        // Only the change since the last frame is applied, because postTranslate adds to the
        // matrix rather than setting an absolute position.
        int transX = newX - lastX;
        int transY = newY - lastY;
        lastX = newX;
        lastY = newY;
        view.matrix.postTranslate(transX, transY);
        view.fixTrans();
        view.setImageMatrix(view.matrix);
        view.postOnAnimation(this);
    }
}
