/*
 * A single gesture listener class serves five targets, chosen by the type code given at
 * construction: 0 the crop fragment, 1 the text-on-image fragment, 2 a TapImageView, 3 a
 * ZoomTapImageView and 4 a TouchImageView. The target is cast to match the type. Each callback
 * switches on the type, and any combination it does not handle falls back to
 * SimpleOnGestureListener. Drags move the crop box or the caption and redraw them. For types 2 and
 * 3, taps and double taps reach the activity. Type 4 forwards events to the view's own double-tap
 * listener before zooming, flinging or clicking.
 */
package app.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import app.reader2.BookModel;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.SizeUnit;
import app.main.ActivityEventHandler;
import app.main.BaseReaderActivity2;
import app.ui5.FlingRunnable;
import app.ui5.StateHolder;
import app.ui5.TapImageView;
import app.ui5.TouchMode;
import app.ui5.ZoomAnimator;
import app.ui5.ZoomTapImageView;

import org.renvaren.app.android.common.components.TouchImageView;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Must match the class of target, or the casts in the callbacks fail.
     */
    public final int type;
    public final Object target;

    public GestureListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        switch (this.type) {
            case 1: {
                TextOnImageFragment textOnImageFragment = (TextOnImageFragment) this.target;
                BookModel bookModel = textOnImageFragment.bookModel;
                // The editor opens only when the book model enables this feature, but the double
                // tap is reported as handled either way.
                if (bookModel != null && bookModel.features.getBoolean("bc-allow-text-on-image-edit-text")) {
                    Bundle arguments = textOnImageFragment.getArguments();
                    if (arguments != null) {
                        // When arguments exist, the current caption style is written into them
                        // before the editor opens.
                        TextOnImageFragment.putSettings(arguments, textOnImageFragment.style);
                    }
                    SelectedTextListener selectionListener = textOnImageFragment.verseListener;
                    String text = textOnImageFragment.text;
                    String refText = textOnImageFragment.refText;
                    // The selection listener is cast to the activity, so it must be a
                    // BaseReaderActivity2 here.
                    ActivityEventHandler navHelper = ((BaseReaderActivity2) selectionListener).getNavHelper();
                    EditImageTextFragment editImageTextFragment = new EditImageTextFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("text", text);
                    bundle.putString("ref-text", refText);
                    editImageTextFragment.setArguments(bundle);
                    BaseReaderActivity2 baseReaderActivity2 = navHelper.activity;
                    baseReaderActivity2.showPage(editImageTextFragment, "Edit_Text_On_Image");
                    baseReaderActivity2.onPageRefresh();
                }
                return true;
            }
            case 2: {
                StateHolder stateHolder = ((TapImageView) this.target).tapListener;
                if (stateHolder != null) {
                    ((BaseReaderActivity2) stateHolder).toggleFullScreenOnDoubleTap();
                }
                return true;
            }
            case 3: {
                StateHolder stateHolder = ((ZoomTapImageView) this.target).tapListener;
                if (stateHolder != null) {
                    ((BaseReaderActivity2) stateHolder).toggleFullScreenOnDoubleTap();
                }
                return true;
            }
            case 4: {
                TouchImageView touchImageView = (TouchImageView) this.target;
                GestureDetector.OnDoubleTapListener listener = touchImageView.doubleTapListener;
                // The view's own listener sees the double tap first; the zoom below still runs
                // whenever the view is idle.
                boolean handled = listener != null ? listener.onDoubleTap(motionEvent) : false;
                TouchImageView touchImageView2 = (TouchImageView) this.target;
                if (touchImageView2.state == TouchMode.NONE) {
                    // Toggle between the minimum and maximum zoom
                    float currentZoom = touchImageView2.currentZoom;
                    float minZoom = touchImageView2.minZoom;
                    // Any zoom other than the minimum goes back to the minimum. With min 1, max 3
                    // and current 1.8 the target is 1; at 1 the target is 3. The animation is
                    // centered on the tap point.
                    float targetZoom = currentZoom == minZoom ? touchImageView2.maxZoom : minZoom;
                    touchImageView.postOnAnimation(new ZoomAnimator(touchImageView2, targetZoom, motionEvent.getX(), motionEvent.getY(), false));
                    handled = true;
                }
                return handled;
            }
            default:
                return super.onDoubleTap(motionEvent);
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        switch (this.type) {
            // Type 1 reports every event inside a double tap as handled without acting on it.
            case 1:
                return true;
            case 4: {
                GestureDetector.OnDoubleTapListener onDoubleTapListener = ((TouchImageView) this.target).doubleTapListener;
                return onDoubleTapListener != null ? onDoubleTapListener.onDoubleTapEvent(motionEvent) : false;
            }
            default:
                return super.onDoubleTapEvent(motionEvent);
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        switch (this.type) {
            // Types 0 to 3 consume the down event, which the default does not; type 4 keeps the
            // default.
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return super.onDown(motionEvent);
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        switch (this.type) {
            case 4: {
                TouchImageView touchImageView = (TouchImageView) this.target;
                FlingRunnable flingRunnable = touchImageView.fling;
                // Stop a fling that is still running
                if (flingRunnable != null && flingRunnable.scrollerHolder != null) {
                    TouchImageView.setState(flingRunnable.view, TouchMode.NONE);
                    ((OverScroller) flingRunnable.scrollerHolder.value).forceFinished(true);
                }
                // The new fling is kept on the view so the next fling can stop it. Velocities are
                // truncated to whole pixels per second.
                FlingRunnable flingRunnable2 = new FlingRunnable(touchImageView, (int) velocityX, (int) velocityY);
                touchImageView.fling = flingRunnable2;
                touchImageView.postOnAnimation(flingRunnable2);
                return super.onFling(motionEvent, motionEvent2, velocityX, velocityY);
            }
            default:
                return super.onFling(motionEvent, motionEvent2, velocityX, velocityY);
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        switch (this.type) {
            // Type 4 turns a long press into the view's long-click handling.
            case 4:
                ((TouchImageView) this.target).performLongClick();
                return;
            default:
                super.onLongPress(motionEvent);
                return;
        }
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        switch (this.type) {
            case 0: {
                CropImageFragment cropImageFragment = (CropImageFragment) this.target;
                // Drags are ignored while the fragment is busy, but the event is still reported as
                // handled.
                if (!cropImageFragment.busy) {
                    Log.i("onScroll", "dsX: " + distanceX + ", dsY: " + distanceY);
                    Bitmap overlayBitmap = cropImageFragment.overlayBitmap;
                    if (overlayBitmap != null && cropImageFragment.imageView != null) {
                        // The detector's distances are the previous position minus the current
                        // one, so subtracting them moves the box with the finger. scale converts
                        // view pixels to bitmap pixels: a 1080px bitmap in a 540px view gives 2,
                        // so a 10px drag to the right moves the box 20px. Each edge is clamped so
                        // the box stays inside the overlay.
                        float scale = (float) overlayBitmap.getWidth() / cropImageFragment.imageView.getWidth();
                        cropImageFragment.cropLeft = (int) Math.min(Math.max(0.0f, cropImageFragment.cropLeft - distanceX * scale), cropImageFragment.overlayBitmap.getWidth() - cropImageFragment.cropWidth);
                        cropImageFragment.cropTop = (int) Math.min(Math.max(0.0f, cropImageFragment.cropTop - distanceY * scale), cropImageFragment.overlayBitmap.getHeight() - cropImageFragment.cropHeight);
                        cropImageFragment.drawOverlay();
                    }
                }
                return true;
            }
            case 1: {
                TextOnImageFragment textOnImageFragment = (TextOnImageFragment) this.target;
                // A locked fragment ignores drags.
                if (!textOnImageFragment.locked) {
                    Bitmap imageBitmap = textOnImageFragment.outputBitmap;
                    if (imageBitmap != null) {
                        CaptionStyle captionStyle = textOnImageFragment.style;
                        float scale = (float) imageBitmap.getWidth() / textOnImageFragment.previewView.getWidth();
                        // Move the caption, keeping a 3% margin inside the image
                        captionStyle.widthPercent = Math.min((float) (Math.max((int) (captionStyle.widthPercent * textOnImageFragment.outputBitmap.getWidth() / 100.0f) - (int) (distanceX * scale),
                                (int) (textOnImageFragment.outputBitmap.getWidth() * 3.0f / 100.0f)) * 100.0 / textOnImageFragment.outputBitmap.getWidth()),
                                100.0f - captionStyle.fontSizePercent - 3.0f);
                        // The vertical position is clamped between 3% of the height and the height
                        // minus lastRenderVersion minus 3%, with that upper bound never below 0.
                        // For a 1000px image with lastRenderVersion 200, the range is 30 to 770.
                        int top = Math.min(Math.max((int) (captionStyle.heightPercent * textOnImageFragment.outputBitmap.getHeight() / 100.0f) - (int) (distanceY * scale),
                                (int) (textOnImageFragment.outputBitmap.getHeight() * 3.0f / 100.0f)),
                                Math.max(0, textOnImageFragment.outputBitmap.getHeight() - textOnImageFragment.lastRenderVersion - (int) (3.0f * textOnImageFragment.outputBitmap.getHeight() / 100.0f)));
                        SizeUnit unit = SizeUnit.PERCENT;
                        float positionYPercent = (float) (top * 100.0 / textOnImageFragment.outputBitmap.getHeight());
                        captionStyle.widthUnit = unit;
                        captionStyle.heightPercent = positionYPercent;
                        captionStyle.position = CaptionPosition.NONE;
                        textOnImageFragment.renderPreview();
                    }
                }
                return true;
            }
            default:
                return super.onScroll(motionEvent, motionEvent2, distanceX, distanceY);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        switch (this.type) {
            case 2: {
                StateHolder stateHolder = ((TapImageView) this.target).tapListener;
                if (stateHolder != null) {
                    ((BaseReaderActivity2) stateHolder).animateControlBars();
                }
                // Types 2 and 3 animate the control bars but return false, leaving the tap
                // unconsumed.
                return false;
            }
            case 3: {
                StateHolder stateHolder = ((ZoomTapImageView) this.target).tapListener;
                if (stateHolder != null) {
                    ((BaseReaderActivity2) stateHolder).animateControlBars();
                }
                return false;
            }
            case 4: {
                TouchImageView touchImageView = (TouchImageView) this.target;
                GestureDetector.OnDoubleTapListener onDoubleTapListener = touchImageView.doubleTapListener;
                // Without its own listener, the view handles the single tap as a click.
                return onDoubleTapListener != null ? onDoubleTapListener.onSingleTapConfirmed(motionEvent) : touchImageView.performClick();
            }
            default:
                return super.onSingleTapConfirmed(motionEvent);
        }
    }
}
