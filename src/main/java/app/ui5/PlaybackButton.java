/*
 * Draws a play/pause image button whose icon, spinner and background follow an AudioState and a
 * MarkerShape style. updateState is the entry point: it stores the state and color, and picks a
 * tinted icon for PAUSED or PLAYING. It also starts or stops a daemon Timer that runs an
 * AnimationTask every 50 ms while PREPARING, or while PLAYING with the outer circle on. onDraw
 * draws from the startAngle, sweepAngle and arcOffset fields: a two-color ring when outerCircle is
 * set, and an arc in place of the icon while PREPARING. Attaching to a window restarts the timer
 * and detaching cancels it.
 */
package app.ui5;

import com.bririvan.zh.tov.bible.R;
import app.captions.MarkerShape;
import app.captions.TextSize;
import app.media.AudioState;
import app.network.AppUtils;
import app.ui3.AnimationTask;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Timer;

public final class PlaybackButton extends AppCompatImageButton {

    /**
     * Non-null only while a repeating AnimationTask is scheduled; every stop path cancels, purges
     * and nulls it, so the null checks elsewhere can start a fresh one.
     */
    public Timer animTimer;
    public AudioState audioState;
    public TextSize buttonSize;
    /**
     * When true, onDraw adds a ring around the button, and the PLAYING state also keeps the
     * animation timer running.
     */
    public boolean outerCircle = false;
    public boolean showSecondaryArc = true;
    public int imageColor;
    /**
     * Degrees of the ring drawn from the top in the first gray while PLAYING with the outer circle
     * on; the rest of the circle is drawn in the other gray.
     */
    public int arcOffset;
    public boolean animating;
    /**
     * startAngle and sweepAngle describe the PREPARING arc; in Canvas angles 270 is the top of the
     * circle, and the sweep starts at 5 degrees.
     */
    public int startAngle;
    public int sweepAngle;
    public MarkerShape buttonStyle;
    /**
     * The same Paint and bounds are reused by every onDraw call rather than allocated each frame.
     */
    public final Paint arcPaint = new Paint();
    public final RectF arcBounds = new RectF();

    public PlaybackButton(FragmentActivity context) {
        super(context);

        buttonStyle = MarkerShape.ARROW;
        buttonSize = TextSize.NORMAL;
        audioState = AudioState.PAUSED;
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageColor = Color.GRAY;
        startAngle = 270;
        sweepAngle = 5;
        animating = true;
        arcOffset = 0;
    }

    public final int dpToPx(int dp) {
        return AppUtils.dpToPx(getContext(), dp);
    }

    /**
     * The spinner stroke is 5 dp for LARGE buttons and 4 dp otherwise.
     */
    private int getStrokeWidthForAnimation() {
        return dpToPx(isLargeButton() ? 5 : 4);
    }

    public final boolean isLargeButton() {
        return getButtonSize() == TextSize.LARGE;
    }

    public final void updateState(AudioState newAudioState, int imageColor) {
        AudioState oldAudioState = audioState;
        setAudioState(newAudioState);
        setImageColor(imageColor);
        int imageResId = getImageResId();
        // A positive id means PAUSED or PLAYING; getImageResId returns 0 for every other state.
        if (imageResId > 0) { // Play or pause icon
            // Cancel any existing animation
            if (animTimer != null) {
                animTimer.cancel();
                animTimer.purge();
                animTimer = null;
            }
            // Show the new icon
            Drawable imageDrawable = ResourcesCompat.getDrawable(getResources(), imageResId, null);
            setImageDrawable(AppUtils.tintDrawable(imageDrawable, imageColor));
        } else {
            // Only PREPARING keeps animating without an icon
            if (getAudioState() != AudioState.PREPARING && animTimer != null) {
                animTimer.cancel();
                animTimer.purge();
                animTimer = null;
            }
            setImageDrawable(null);
        }
        if (getAudioState() == AudioState.PREPARING || (getAudioState() == AudioState.PLAYING && outerCircle)) {
            // Animation values are reset unless the previous state was already PREPARING, so
            // repeated PREPARING updates keep the spinner where it is.
            if (oldAudioState != AudioState.PREPARING) {
                startAngle = 270;
                sweepAngle = 5;
                arcOffset = 0;
                animating = true;
            }
            // A timer kept by the branch above is reused; otherwise a daemon timer runs the task
            // after 50 ms and every 50 ms after that.
            if (animTimer == null) {
                if (getAudioState() == AudioState.PREPARING || (getAudioState() == AudioState.PLAYING && outerCircle)) {
                    animTimer = new Timer(true);
                    AnimationTask task = new AnimationTask(this, 1);
                    animTimer.schedule(task, 50, 50);
                }
            }
        }
        // The background highlight depends on the button style
        if (buttonStyle == MarkerShape.FILLED_CIRCLE || buttonStyle == MarkerShape.OUTLINE_CIRCLE) {
            Context context = getContext();
            if (context != null) {
                int[] tvAttrs = new int[]{android.R.attr.colorControlHighlight};
                // The TypedArray is recycled right after it is read, as the framework requires.
                TypedArray a = context.obtainStyledAttributes(tvAttrs);
                int rippleColor = a.getColor(0, Color.LTGRAY);
                a.recycle();
                GradientDrawable mask = new GradientDrawable();
                mask.setShape(GradientDrawable.OVAL);
                mask.setColor(Color.WHITE);
                // Circular ripple
                Drawable rippleBackground = new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
                setBackground(rippleBackground);
            }
        } else { // Other styles
            Context context = getContext();
            if (context != null) {
                int[] tvAttrs = {android.R.attr.selectableItemBackground};
                TypedArray a = context.obtainStyledAttributes(tvAttrs);
                setBackgroundResource(a.getResourceId(0, 0));
                a.recycle();
            }
        }
    }

    public AudioState getAudioState() {
        return audioState;
    }

    public TextSize getButtonSize() {
        return buttonSize;
    }

    /**
     * 72 dp for LARGE buttons and 48 dp otherwise, matching the _72 and _48 drawables chosen
     * below.
     */
    public int getButtonSizeInPixels() {
        return dpToPx(isLargeButton() ? 72 : 48);
    }

    public int getImageColor() {
        return imageColor;
    }

    /**
     * PAUSED shows the play drawable and PLAYING the pause drawable; any other state returns 0,
     * meaning no icon.
     */
    public int getImageResId() {
        switch (getAudioState()) {
            case PAUSED:
                return getPlayImageResId();
            case PLAYING:
                return getPauseImageResId();
            default:
                return 0;
        }
    }

    public int getPauseImageResId() {
        // OUTLINE_CIRCLE and FILLED_CIRCLE have their own drawables; every other style, ARROW
        // included, falls to the plain glyph.
        switch (buttonStyle) {
            case OUTLINE_CIRCLE:
                return isLargeButton() ? R.drawable.ic_pause_circle_outline_white_72 : R.drawable.ic_pause_circle_outline_white_48;
            case FILLED_CIRCLE:
                return isLargeButton() ? R.drawable.ic_pause_circle_filled_white_72 : R.drawable.ic_pause_circle_filled_white_48;
            default:
                return isLargeButton() ? R.drawable.ic_pause_white_72 : R.drawable.ic_pause_white_48;
        }
    }

    public int getPlayImageResId() {
        switch (buttonStyle) {
            case OUTLINE_CIRCLE:
                return isLargeButton() ? R.drawable.ic_play_circle_outline_white_72 : R.drawable.ic_play_circle_outline_white_48;
            case FILLED_CIRCLE:
                return isLargeButton() ? R.drawable.ic_play_circle_filled_white_72 : R.drawable.ic_play_circle_filled_white_48;
            default:
                return isLargeButton() ? R.drawable.ic_play_white_72 : R.drawable.ic_play_white_48;
        }
    }

    @Override
    public final boolean isClickable() {
        // Reports itself clickable only in the PLAYING or PAUSED state.
        return audioState == AudioState.PLAYING || audioState == AudioState.PAUSED;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (outerCircle) {
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(dpToPx(6));
            // The ring is inset 3 dp, half of its 6 dp stroke, so the stroke stays inside the
            // view.
            arcBounds.left = 0 + dpToPx(3);
            arcBounds.top = 0 + dpToPx(3);
            arcBounds.right = getWidth() - dpToPx(3);
            arcBounds.bottom = getHeight() - dpToPx(3);
            if (audioState == AudioState.PLAYING) {
                arcPaint.setColor(showSecondaryArc ? Color.GRAY : Color.LTGRAY);
                // The ring is split at the top: arcOffset degrees from 270 in one gray, then the
                // remaining 360 - arcOffset in the other, and showSecondaryArc swaps which part is
                // the darker one. For example, arcOffset 90 covers 270..360 and then 0..270.
                canvas.drawArc(arcBounds, 270, arcOffset, false, arcPaint);
                arcPaint.setColor(!showSecondaryArc ? Color.GRAY : Color.LTGRAY);
                canvas.drawArc(arcBounds, (270 + arcOffset), (360 - arcOffset), false, arcPaint);
            } else {
                arcPaint.setColor(Color.LTGRAY);
                canvas.drawArc(arcBounds, 0, 360, false, arcPaint);
            }
        }
        if (audioState == AudioState.PREPARING) {
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(getStrokeWidthForAnimation());
            arcPaint.setColor(getImageColor());
            // The arc sits 3 dp in with the ring or 12 dp in without it, and the longer side gets
            // extra inset so the bounds are square. At density 1 without the ring, a 100x140 view
            // gets left 12 and top 12 + 20 = 32, giving a 76x76 box.
            int top = outerCircle ? dpToPx(3) : dpToPx(12);
            int left = outerCircle ? dpToPx(3) : dpToPx(12);
            if (getWidth() < getHeight()) {
                top += (getHeight() - getWidth()) / 2;
            }
            if (getWidth() > getHeight()) {
                left += (getWidth() - getHeight()) / 2;
            }
            arcBounds.left = 0 + left;
            arcBounds.top = 0 + top;
            arcBounds.right = getWidth() - left;
            arcBounds.bottom = getHeight() - top;
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
        } else {
            // The icon is drawn only outside PREPARING; while preparing, the arc replaces it.
            super.onDraw(canvas);
        }
    }

    public void setAudioState(AudioState audioState) {
        this.audioState = audioState;
    }

    public void setButtonSize(TextSize buttonSize) {
        this.buttonSize = buttonSize;
    }

    public void setButtonStyle(MarkerShape buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setImageColor(int imageColor) {
        this.imageColor = imageColor;
    }

    public void setOuterCircle(boolean value) {
        outerCircle = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animation when the view is attached again in an animating state, since
        // onDetachedFromWindow cancelled the timer.
        if (animTimer == null && (audioState == AudioState.PREPARING || (audioState == AudioState.PLAYING && outerCircle))) {
            animTimer = new Timer(true);
            animTimer.schedule(new AnimationTask(this, 1), 50, 50);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeating task while the view is off the window; onAttachedToWindow schedules
        // a new one if still needed.
        if (animTimer != null) {
            animTimer.cancel();
            animTimer.purge();
            animTimer = null;
        }
        super.onDetachedFromWindow();
    }
}
