/*
 * Builds the account root screen, a ViewSwitcher holding a signed-out panel with sign-in and
 * sign-up buttons and a signed-in panel with name, email, sign-out, profile and password buttons.
 * onCreateView inflates the layout, sets translated labels and theme colors, and gives each button
 * an AccountMenuClickListener whose action code picks the screen or dialog to open. updateView
 * reads the current user from the account service, fills name and email when a user is present,
 * and moves the switcher to the matching panel. It runs at creation and again on every resume, so
 * a sign-in or sign-out done on another page shows on return.
 */
package app.account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.R;
import app.util3.Translator;

public class AccountFragment extends AccountPage {
  /**
   * Assigned in onCreateView and read by updateView, so updateView must not run before the view
   * has been built.
   */
  public View signedOutView, signedInView;
  public ViewSwitcher switcher;
  public TextView nameView, emailView;

  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
    var marking = R.layout.user_account_root;
    var view = inflater.inflate (marking, container, false);
    switcher = view.findViewById (R.id.user_account_root_wrapper);
    signedOutView = view.findViewById (R.id.user_account_root_logged_out);
    signedInView = view.findViewById (R.id.user_account_root_logged_in);
    var text = (TextView) view.findViewById (R.id.user_account_root_header);
    text.setText (Translator.INSTANCE.translate ("Account_Login_Page_Heading"));
    text.setTextColor (getThemeColor (Color.BLACK, "ui.user-account.title", "color"));
    text = view.findViewById (R.id.user_account_root_description);
    text.setText (Translator.INSTANCE.translate ("Account_Login_Page_Info"));
    styleText (text);
    var button = (Button) view.findViewById (R.id.user_account_root_button_sign_in);
    button.setText (Translator.INSTANCE.translate ("Account_Sign_In_Button"));
    // Action codes as AccountMenuClickListener reads them: 0 sign in, 1 sign up, 2 sign-out
    // confirmation, 3 change profile, and any other value (4 here) change password.
    button.setOnClickListener (new AccountMenuClickListener (this, 0));
    styleMajorButton (button);
    button = view.findViewById (R.id.user_account_root_button_sign_up);
    button.setText (Translator.INSTANCE.translate ("Account_Sign_Up_Button"));
    button.setOnClickListener (new AccountMenuClickListener (this, 1));
    styleMajorButton (button);
    text = nameView = view.findViewById (R.id.user_account_root_name);
    text.setTextColor (getThemeColor (Color.BLACK, "ui.user-account.title", "color"));
    text = emailView = view.findViewById (R.id.user_account_root_email);
    styleText (text);
    text = view.findViewById (R.id.user_account_root_logged_in_description);
    text.setText (Translator.INSTANCE.translate ("Account_Logged_In_Page_Info"));
    styleText (text);
    button = (Button) view.findViewById (R.id.user_account_root_button_sign_out);
    button.setText (Translator.INSTANCE.translate ("Account_Sign_Out_Button"));
    button.setOnClickListener (new AccountMenuClickListener (this, 2));
    styleMajorButton (button);
    button = view.findViewById (R.id.user_account_root_button_change_profile);
    button.setText (Translator.INSTANCE.translate ("Account_Change_Profile"));
    button.setOnClickListener (new AccountMenuClickListener (this, 3));
    styleMinorButton (button);
    button = view.findViewById (R.id.user_account_root_button_change_password);
    button.setText (Translator.INSTANCE.translate ("Account_Change_Password"));
    button.setOnClickListener (new AccountMenuClickListener (this, 4));
    styleMinorButton (button);
    updateView ();
    return view;
  }

  @Override
  public final void onResume () {
    super.onResume ();
    updateView ();
  }

  @Override
  public final int getExtraBottomPadding () {
    return 30;
  }

  // 显示登录或未登录视图。
  public final void updateView () {
    var currentView = switcher.getCurrentView ();
    var user = checkInit ().getCurrentUser ();
    // Comparing the switcher's current child to the wanted panel makes repeated calls harmless:
    // when the right panel already shows, showNext is skipped. Example: signed in while the
    // signed-out panel shows, one showNext brings up the signed-in panel.
    var wanted = user != null ? signedInView : signedOutView;
    if (user != null) {
      nameView.setText (user.name);
      emailView.setText (user.email);
    }
    // showNext wraps around, so with the two child views it switches to the other one.
    if (currentView != wanted) switcher.showNext ();
  }
}
