/*
 * Base class for the account screens. It keeps the hosting activity as a BackHandler once
 * attached, gives subclasses the account service, and applies theme colors read from the
 * user-account keys to inputs, buttons and text, falling back to black, gray or white. textOf
 * reads an input's text so that callers need no null checks.
 */
package app.account;

import org.renvaren.app.lib.common.account.AccountService;

import app.ui.BaseNavigationFragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class AccountPage extends BaseNavigationFragment {
  /**
   * Null until onAttach, and it stays null when the context is not an Activity; the click
   * listeners use it without checking, so they must only run after attach.
   */
  public BackHandler listener;

  /** The sign-in service (the stand-in in stubs/java) the screens submit to. */
  public final AccountService checkInit () {
    getAppApplication ();
    return AccountService.get ();
  }

  public final void styleInputField (TextInputEditText field, TextInputLayout layout) {
    int text = getThemeColor (Color.BLACK, "ui.user-account.text", "color");
    int hint = getThemeColor (Color.GRAY, "ui.user-account.hint", "color");
    field.setTextColor (text);
    field.setBackgroundTintList (ColorStateList.valueOf (hint));
    layout.setDefaultHintTextColor (ColorStateList.valueOf (hint));
  }

  public final void styleMajorButton (Button button) {
    int background = getThemeColor (Color.WHITE, "ui.user-account.button.major", "background-color");
    var drawable = button.getBackground ();
    // SRC_ATOP tints the button's existing background drawable, keeping its shape while replacing
    // its color.
    drawable.setColorFilter (BlendModeColorFilterCompat.createBlendModeColorFilterCompat (background, BlendModeCompat.SRC_ATOP));
    int color = getThemeColor (Color.BLACK, "ui.user-account.button.major", "color");
    button.setTextColor (color);
  }

  public final void styleMinorButton (Button button) {
    int color = getThemeColor (Color.BLACK, "ui.user-account.button.minor", "color");
    button.setTextColor (color);
  }

  public final void styleText (TextView view) {
    int color = getThemeColor (Color.BLACK, "ui.user-account.text", "color");
    view.setTextColor (color);
  }

  @Override
  public final void onAttach (Context context) {
    super.onAttach (context);
    if (context instanceof Activity)
      try {
        // An Activity that is not a BackHandler fails at once with a new ClassCastException
        // carrying the context's description.
        listener = (BackHandler) context;
      } catch (ClassCastException error) {
        throw new ClassCastException (context + " must implement AccountPageListener");
      }
  }

  public static String textOf (TextInputEditText field) {
    // A null field and a null Editable both give an empty string, so callers can trim and compare
    // the result directly.
    var content = field != null ? field.getText () : null;
    return content != null ? content.toString () : "";
  }
}
