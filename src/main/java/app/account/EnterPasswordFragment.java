/*
 * Builds the password prompt used to confirm an email change: one password input, a submit button
 * on EnterPasswordClickListener action 0 and a forgot-password button on action 1. Its arguments,
 * set by the page that opens it, carry the task and the new profile values that submit acts on.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.R;
import app.util3.Translator;

public class EnterPasswordFragment extends AccountPage {
  /**
   * Read at click time by EnterPasswordClickListener, which passes its text on as the password.
   */
  public TextInputEditText passwordField;

  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
    var marking = R.layout.user_account_enter_password;
    var view = inflater.inflate (marking, container, false);
    passwordField = view.findViewById (R.id.user_account_delete_account_field_password);
    var inputLayout = (TextInputLayout) view.findViewById (R.id.user_account_delete_account_group_password);
    String string = Translator.INSTANCE.translate ("Account_Password");
    inputLayout.setHint (string);
    styleInputField (passwordField, inputLayout);
    var button = (Button) view.findViewById (R.id.user_account_delete_account_button_delete);
    button.setText (Translator.INSTANCE.translate ("Button_Submit"));
    // Submit only acts when the arguments hold task 1 and an email; otherwise clicking it does
    // nothing.
    button.setOnClickListener (new EnterPasswordClickListener (this, 0));
    styleMajorButton (button);
    button = (Button) view.findViewById (R.id.user_account_change_password_button_forgot);
    button.setText (Translator.INSTANCE.translate ("Account_Forgot_Password"));
    button.setOnClickListener (new EnterPasswordClickListener (this, 1));
    styleMinorButton (button);
    return view;
  }

  @Override
  public final int getExtraBottomPadding () {
    return 35;
  }
}
