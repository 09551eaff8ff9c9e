package app.reader;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatEditText;

import app.ui5.TouchMode;

import org.renvaren.app.android.common.components.TouchImageView;

/**
 * Touch listener with two modes:
 *
 * mode 0:
 * lets the fragment handle a touch on its search box.
 *
 * mode 1:
 * handles dragging of a TouchImageView and forwards the event to the image's own touch listener.
 */
public final class ImageTouchListener implements View.OnTouchListener {

  public final int mode;
  public final Object host;
  public final Object callback;

  /**
   * Mode 0: host is the fragment and callback the search box.
   */
  public ImageTouchListener(BookPagerFragment fragment, AppCompatEditText searchBox) {
    this.mode = 0;
    this.host = fragment;
    this.callback = searchBox;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    EditText chapterEditor;
    switch (mode) {
      case 0:
        chapterEditor = (EditText) callback;
        ((BookPagerFragment) host).hideKeyboard(chapterEditor);
        return true;

      // Handle touch event for the image display area
      default:

        // Last touch point
        PointF last = (PointF) callback;
        TouchImageView musicImage = (TouchImageView) host;

        // Pass on the event to the image's gesture detectors
        musicImage.gestureDetector.onTouchEvent(event);
        musicImage.scaleDetector.onTouchEvent(event);

        PointF currentPoint = new PointF(event.getX(), event.getY());

        // Drag handling runs only in these three states. In any other state the matrix is still
        // applied and the event is still forwarded.
        if (musicImage.state == TouchMode.NONE || musicImage.state == TouchMode.DRAG || musicImage.state == TouchMode.FLING) {
          float yDistance;
          int action = event.getAction();
          switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
              TouchImageView.setState(musicImage, TouchMode.NONE);
              break;
            case MotionEvent.ACTION_DOWN:

              // Remember where the drag starts
              last.set(currentPoint);

              // Stop a running fling
              if (musicImage.fling != null && musicImage.fling.scrollerHolder != null) {
                TouchImageView container = musicImage.fling.view;
                TouchMode newState = TouchMode.NONE;
                TouchImageView.setState(container, newState);
                ((OverScroller) musicImage.fling.scrollerHolder.value).forceFinished(true);
              }

              // Set state as dragged
              TouchImageView target = musicImage;
              TouchMode imageState = TouchMode.DRAG;
              TouchImageView.setState(target, imageState);
              break;
            case MotionEvent.ACTION_MOVE:
              if (musicImage.state == TouchMode.DRAG) {
                float currentX = currentPoint.x - last.x;
                float currentY = currentPoint.y - last.y;

                float currentWidth =  TouchImageView.getImageWidth(musicImage);
                float imageArea =  musicImage.viewWidth;
                // The x delta is used only when the image is wider than the view. Likewise the y
                // delta is used only when the image is taller than the view.
                float horizontalDistance = currentWidth <= imageArea ? 0.0f : currentX;

                float currentHeight =  TouchImageView.getImageHeight(musicImage);
                float imageHeight =  musicImage.viewHeight;
                yDistance = currentHeight <= imageHeight ? 0.0f : currentY;

                musicImage.matrix.postTranslate(horizontalDistance, yDistance);
                musicImage.fixTrans();

                float currentXPoint = currentPoint.x;
                float currentYPoint = currentPoint.y;
                // Deltas are incremental. A finger moving from x 100 to 110, then to 115,
                // translates by 10 and then by 5.
                last.set(currentXPoint, currentYPoint);
              }
              break;
          }
        }
        // Applied on every event, whether or not a drag moved the matrix.
        musicImage.setImageMatrix(musicImage.matrix);


        // Forward the event to the image's own touch listener
        View.OnTouchListener listener = musicImage.userTouchListener;
        if (listener != null) {
          listener.onTouch(v, event);
        }
        // Always consumes the event.
        return true;
    }
  }

  /**
   * Mode 1: the point starts at (0,0) and is overwritten on ACTION_DOWN.
   */
  public ImageTouchListener(TouchImageView musicImage) {
    this.mode = 1;
    this.host = musicImage;
    this.callback = new PointF();
  }
}
