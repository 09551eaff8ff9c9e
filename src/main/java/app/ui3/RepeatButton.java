/*
 * Image button that shows an icon for the current RepeatMode, tinted with imageColor, and keeps
 * that mode within an allowed set. Setting the mode calls updateImage, which maps the mode's
 * ordinal to a drawable id and tints it through AppUtils. Narrowing the allowed set also calls
 * updateImage when the current mode falls outside it. repeatMode and availableRepeatModes must
 * both be set before the allowed set changes, because the mode cycle tests membership in
 * availableRepeatModes.
 */
package app.ui3;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import app.network.AppUtils;
import app.audio.RepeatMode;

import java.util.EnumSet;

public final class RepeatButton extends AppCompatImageButton {
  public int imageColor;
  public RepeatMode repeatMode;
  public RepeatButtonListener listener;
  public EnumSet<RepeatMode> availableRepeatModes;

  public RepeatButton(Context context) {
    super(context);
  }

  /** Gets the color of the button's icon. */
  public int getImageColor() {
    return imageColor;
  }

  public int getButtonSizeInPixels() {
    // 24 dp converted to pixels for the current display through AppUtils.
    return AppUtils.dpToPx(getContext(), 24);
  }

  @Override public boolean isClickable() {
    // Always reports clickable, whatever setClickable was given.
    return true;
  }

  public void setRepeatMode(RepeatMode value) {
    repeatMode = value;
    updateImage();
  }

  public RepeatMode getRepeatMode() {
    return repeatMode;
  }

  public void setAvailableRepeatModes(EnumSet<RepeatMode> value) {
    availableRepeatModes = value;
    // The mode is replaced, and the image refreshed, only when the current mode is not in the new
    // set.
    if (!availableRepeatModes.contains(getRepeatMode())) {
      repeatMode = nextAvailableRepeatMode(getRepeatMode());
      updateImage();
    }
  }

  public void setListener(RepeatButtonListener value) {
    listener = value;
  }

  public int getImageResId() {
    // Ordinals 0 to 3 each map to a drawable resource id; any other ordinal gives 0, which
    // updateImage skips.
    switch (repeatMode.ordinal()) {
      case 0:
        return 2131231067;
      case 1:
        return 2131231069;
      case 2:
        return 2131231066;
      case 3:
        return 2131231070;
      default:
        return 0;
    }
  }

  /** Steps through the modes in a fixed cycle until one of the available modes is reached. */
  public RepeatMode nextAvailableRepeatMode(RepeatMode current) {
    var next = current;
    // Runs at least once, so the current mode is returned only if the cycle comes back to it. Each
    // step maps the ordinal of the previous value to a listed constant, so the visiting order
    // depends on the enum's declaration order.
    do {
      switch (next.ordinal()) {
        case 0:
          next = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
          break;
        case 1:
          next = RepeatMode.REPEAT_PAGE;
          break;
        case 2:
          next = RepeatMode.REPEAT_SELECTION;
          break;
        case 3:
          next = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
          break;
      }
    } while (!availableRepeatModes.contains(next));
    return next;
  }

  public void updateImage() {
    int resId = getImageResId();
    // A resource id of 0 leaves the drawable already shown.
    if (resId > 0) {
      Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
      setImageDrawable(AppUtils.tintDrawable(drawable, getImageColor()));
    }
  }
}
