/*
 * Handles pinch gestures for four kinds of target, using the mode fixed at construction to cast
 * the target and choose what a scale step changes. The begin handler sets a busy or locked flag,
 * or puts the image view into zoom mode. The scale handler resizes the crop square, the text
 * width, the chapter font size or the image zoom. The end handler clears those flags and, for the
 * image view, animates the zoom back inside its limits.
 */
package app.reader;

import android.view.ScaleGestureDetector;

import org.renvaren.app.android.common.components.TouchImageView;

import app.main.BaseReaderActivity2;
import app.settings2.ReaderSettings;
import app.ui5.TouchMode;
import app.ui5.ZoomAnimator;

/**
 * Scale gesture listener shared by several views; the mode selects which kind of target it handles.
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   /**
    * mode picks the target type: 0 ChapterFragment, 1 CropImageFragment, 2 TextOnImageFragment, 3
    * TouchImageView. A mismatched target fails with ClassCastException when cast.
    */
   public ZoomGestureListener(final int functionType, final Object ref) {
      super();
      mode = functionType;
      target = ref;
   }

   /**
    * Returning true accepts the gesture; mode 0 and unknown modes use the superclass default.
    */
   @Override public boolean onScaleBegin(final ScaleGestureDetector scaleDetector) {
      final boolean result;

      switch (mode) {
      case 1:
         ((CropImageFragment) target).busy = true;
         result = true;
         break;

      case 3:
         TouchImageView.setState((TouchImageView) target, TouchMode.ZOOM);
         result = true;
         break;

      case 2:
         ((TextOnImageFragment) target).locked = true;
         result = true;
         break;

      default:
         result = super.onScaleBegin(scaleDetector);
      }

      return result;
   }

   /**
    * Modes 3 and any unknown mode fall through to default and zoom a TouchImageView around the
    * gesture focus.
    */
   @Override public final boolean onScale(final ScaleGestureDetector scaleDetector) {
      boolean result;

      switch (mode) {
      case 1:
         {
            final CropImageFragment c = ((CropImageFragment) target);

            if (c.overlayBitmap != null) {
               // The crop square grows around its centre: width 200 and factor 1.1 give ceil(220)
               // = 220, capped at the bitmap's shorter side, diff 20. Left and top each move back
               // by 10, then are clamped so the square stays inside the bitmap.
               int newSize = c.cropWidth;
               newSize = (int) Math.ceil(newSize * scaleDetector.getScaleFactor());
               newSize = Math.max(0, newSize);
               newSize = Math.min(newSize, Math.min(c.overlayBitmap.getWidth(), c.overlayBitmap.getHeight()));
               int diff = newSize - c.cropWidth;
               c.cropLeft = Math.min(Math.max(0, c.cropLeft - diff / 2), c.overlayBitmap.getWidth() - newSize);
               c.cropTop = Math.min(Math.max(0, c.cropTop - diff / 2), c.overlayBitmap.getHeight() - newSize);
               c.cropWidth = newSize;
               c.cropHeight = newSize;
               c.drawOverlay();
            }

            result = true;
         }
         break;

      default:
         {
            double mScaleFactor = scaleDetector.getScaleFactor();
            final float focusX = scaleDetector.getFocusX();
            final float focusY = scaleDetector.getFocusY();
            ((TouchImageView) target).scaleImage(mScaleFactor, focusX, focusY, true);
            result = true;
         }
         break;

      case 2:
         {
            final TextOnImageFragment c = ((TextOnImageFragment) target);
            // The text width scales by the gesture factor relative to the current font-size
            // percent; the bar, when shown, is updated on a 20 to 100 scale.
            final float newScale = c.style.fontSizePercent * scaleDetector.getScaleFactor();
            c.setTextWidth(newScale);

            if (c.textWidthBar != null) {
               TextOnImageFragment.setBarProgress(c.textWidthBar, c.style.fontSizePercent, 20.0f, 100.0f);
            }

            c.renderPreview();
            result = true;
         }
         break;

      case 0:
         final ChapterFragment c = ((ChapterFragment) target);

         // Steps are at least 100 ms apart, and each step changes landscapeTextSize by exactly one
         // within the min and max, whatever the factor. Factor 1.03 gives 103, one step larger;
         // 0.995 truncates to 99, one step smaller; 1.009 truncates to 100, no change.
         if (System.currentTimeMillis() - c.lastZoomTime > 100) {
            float scale = scaleDetector.getScaleFactor();
            final int newSize = (int) (scale * 100);
            final ReaderSettings settings = c.getConfig();
            final int fontSize;

            if (newSize > 100) {   // more than 100% = zoom in
               if (settings.landscapeTextSize < settings.getMaxTextSize()) settings.landscapeTextSize++;
               fontSize = settings.landscapeTextSize;
               c.applyFontSize(fontSize);
            } else if (newSize < 100) {   // less than 100% = zoom out
               if (settings.landscapeTextSize > settings.getMinTextSize()) settings.landscapeTextSize--;
               fontSize = settings.landscapeTextSize;
               c.applyFontSize(fontSize);
            }

            final BaseReaderActivity2 activity = (BaseReaderActivity2) c.activity;
            final AudioPlayerFragment f = activity.getBookViewer();

            if (f != null) {
               f.applySpeed();
            }

            // The time is updated even when the size did not change, so the throttle counts from
            // every accepted event.
            c.lastZoomTime = System.currentTimeMillis();
         }
         result = true;
         break;
      }

      return result;
   }

   /**
    * Mode 1 frees the crop fragment and mode 2 unlocks the text fragment. Mode 3 leaves zoom mode
    * and, when currentZoom is beyond a limit, animates to that limit around the view centre; for
    * example zoom 5 with maxZoom 3 animates to 3.
    */
   @Override public void onScaleEnd(final ScaleGestureDetector scaleDetector) {
      switch (mode) {
      case 0:
      default:
         super.onScaleEnd(scaleDetector);
         break;

      case 1:
         ((CropImageFragment)target).busy = false;
         break;

      case 3:
         super.onScaleEnd(scaleDetector);
         TouchImageView.setState((TouchImageView)target, TouchMode.NONE);
         final int x = ((TouchImageView)target).viewWidth / 2;
         final TouchImageView c = ((TouchImageView)target);
         float targetZoom = c.currentZoom;
         boolean animateToZoomBoundary = false;

         // snap back into the allowed zoom range
         if (targetZoom > c.maxZoom) {
            targetZoom = c.maxZoom;
            animateToZoomBoundary = true;
         } else if (targetZoom < c.minZoom) {
            targetZoom = c.minZoom;
            animateToZoomBoundary = true;
         }

         if (animateToZoomBoundary) {
            c.postOnAnimation(new ZoomAnimator(c, targetZoom, x, c.viewHeight / 2, true));
         }
         break;

      case 2:
         ((TextOnImageFragment)target).locked = false;
         break;
      }
   }

   /**
    * Chosen at construction and never changed, so one instance always drives the same kind of
    * target.
    */
   public final int mode;
   public final Object target;
}
