/*
 * One touch listener serves several screens. The type field chooses the behaviour, and target is
 * cast to the object that behaviour needs. Type 0 drags the splitter between the two pagers of
 * AudioPlayerFragment: DOWN stores the touch point, the time and an anchor on the fragment, MOVE
 * resizes from that anchor, and UP treats a short, nearly still touch as a tap. The other types
 * feed gesture detectors, hide the keyboard, clear a ClearableEditText, or drive a SeekBar.
 */
package app.reader;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.ui5.SeekBar;
import app.ui5.SeekListener;

import org.renvaren.app.android.common.components.ClearableEditText;

public final class MultiTouchListener implements android.view.View.OnTouchListener {
    public final int type;
    public final Object target;

    public MultiTouchListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onTouch(android.view.View view, MotionEvent event) {
        // The type given at construction must match the target's class, otherwise the cast in its
        // branch throws ClassCastException.
        switch (type) {
            case 0:
                AudioPlayerFragment fragment = (AudioPlayerFragment) target;
                // Only the overlay, center controls and controls views act as the splitter handle;
                // touches on other views are not consumed.
                if (view != fragment.overlayView && view != fragment.centerControlsView && view != fragment.controlsView) {
                    return false;
                }
                int action = event.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_UP) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            // lastTouchX holds the raw coordinate at DOWN minus the pager size, so
                            // the raw coordinate minus it is the new size. For example, DOWN at
                            // rawY 900 with a pager height of 600 stores 300, and a move to 950
                            // resizes to 650. In portrait this value is a Y coordinate despite the
                            // name.
                            if (fragment.isPortrait()) {
                                fragment.resizeVertical((int) (event.getRawY() - fragment.lastTouchX));
                            } else {
                                int rawX = (int) (event.getRawX() - fragment.lastTouchX);
                                // In RTL the anchor came from secondaryPager's width, so the
                                // dragged size is turned into the rest of leftPanel's measured
                                // width before resizing.
                                if (fragment.isRtlLayout()) {
                                    rawX = fragment.leftPanel.getMeasuredWidth() - rawX;
                                }
                                fragment.resizeHorizontal(rawX);
                            }
                        }
                    } else {
                        // A tap is an UP within 3 pixels of the DOWN point on both axes and less
                        // than 175 ms after it. For example, DOWN at x 100 passes with UP at 102
                        // and fails with UP at 103.
                        if (fragment.lastX < event.getX() + 3 && fragment.lastX > event.getX() - 3
                                && fragment.lastY < event.getY() + 3 && fragment.lastY > event.getY() - 3
                                && SystemClock.elapsedRealtime() - fragment.lastUpdateTime2 < 175) {
                            // If either pager has been squeezed below 30 pixels along the split
                            // axis, a tap calls the resize method with 0.
                            boolean partiallyHidden = (fragment.isPortrait() && fragment.secondaryPager.getMeasuredHeight() < 30)
                                    || (fragment.isLandscape() && fragment.secondaryPager.getMeasuredWidth() < 30)
                                    || (fragment.isPortrait() && fragment.pager.getMeasuredHeight() < 30)
                                    || (fragment.isLandscape() && fragment.pager.getMeasuredWidth() < 30);
                            if (partiallyHidden) {
                                if (fragment.isPortrait()) {
                                    fragment.resizeVertical(0);
                                } else {
                                    fragment.resizeHorizontal(0);
                                }
                            }
                        }
                        // These run on every UP, tap or not, and undo the separator highlight set
                        // at DOWN.
                        view.performClick();
                        fragment.updateSeparatorColors(false);
                    }
                } else {
                    int pagerSize;
                    // The DOWN time and position are the reference for the tap test on UP.
                    fragment.lastUpdateTime2 = SystemClock.elapsedRealtime();
                    fragment.lastX = event.getX();
                    fragment.lastY = event.getY();
                    if (fragment.isPortrait()) {
                        pagerSize = fragment.pager.getMeasuredHeight();
                    } else {
                        // In landscape RTL the secondary pager's width is taken, which matches the
                        // mirroring done in the MOVE branch.
                        pagerSize = (fragment.isRtlLayout() ? fragment.secondaryPager : fragment.pager).getMeasuredWidth();
                    }
                    if (fragment.isPortrait()) {
                        fragment.lastTouchX = event.getRawY() - pagerSize;
                    } else {
                        fragment.lastTouchX = event.getRawX() - pagerSize;
                    }
                    fragment.updateSeparatorColors(true);
                }
                // Every action on the handle views is consumed, so the MOVE and UP events that
                // follow keep arriving.
                return true;
            case 1:
                ChapterFragment chapterFragment = (ChapterFragment) target;
                // The scale detector is optional, and only the gesture detector's result decides
                // whether the touch is consumed.
                if (chapterFragment.scaleDetector != null) {
                    chapterFragment.scaleDetector.onTouchEvent(event);
                }
                boolean handledTap = chapterFragment.gestureDetector.onTouchEvent(event);
                // Every touch stamps the chapter's lastTime, whether or not a gesture handled it.
                chapterFragment.lastTime = System.currentTimeMillis();
                return handledTap;
            case 2:
                CropImageFragment cropImageFragment = (CropImageFragment) target;
                // Both detectors see every event, and the touch is always consumed.
                cropImageFragment.gestureDetector.onTouchEvent(event);
                cropImageFragment.scaleDetector.onTouchEvent(event);
                return true;
            case 3:
                SearchFragment searchFragment = (SearchFragment) target;
                // Touching this screen hides the keyboard for its search field and consumes the
                // event.
                searchFragment.hideKeyboard(searchFragment.searchEntry);
                return true;
            case 4:
                SearchInputFragment inputFragment = (SearchInputFragment) target;
                inputFragment.hideKeyboard(inputFragment.editText);
                return true;
            case 5:
                ClearableEditText editText = (ClearableEditText) target;
                // Index 2 of getCompoundDrawables is the right-hand drawable. With no clear icon
                // shown, or on any action except UP, the touch passes through.
                if (editText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Only an UP to the right of width minus right padding minus icon width hits the
                // icon. For example, width 400, padding 16 and icon 48 need x above 336.
                if (event.getX() <= editText.getWidth() - editText.getPaddingRight() - editText.clearIcon.getIntrinsicWidth()) {
                    return false;
                }
                editText.setText("");
                editText.updateClearIcon();
                // Even after clearing, false is returned, so the EditText still gets the event.
                return false;
            default:
                SeekBar seekBar = (SeekBar) target;
                int seekAction = event.getAction();
                // DOWN and MOVE show the halo, map x to progress through positionToProgress, and
                // notify any listener. Any other action, such as UP or CANCEL, hides the halo and
                // returns false.
                if (seekAction == MotionEvent.ACTION_DOWN || seekAction == MotionEvent.ACTION_MOVE) {
                    seekBar.showTouchHalo = true;
                    seekBar.progress = SeekBar.positionToProgress(seekBar, (int) event.getX());
                    seekBar.invalidate();
                    SeekListener sl = seekBar.seekListener;
                    if (sl != null) {
                        sl.onProgressChanged(seekBar, seekBar.progress);
                    }
                    return true;
                } else {
                    seekBar.showTouchHalo = false;
                    seekBar.invalidate();
                    return false;
                }
        }
    }
}
