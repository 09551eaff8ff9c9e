/*
 * Builds the change-password screen: three password inputs for the current password, the new one
 * and its confirmation, each with a translated hint and themed colors, plus a major change button
 * and a minor forgot-password button. Both buttons use PasswordClickListener. Action 0 validates
 * the input and submits the change, and action 1 requests a reset email. The fields are public so
 * the listener can read and clear them at click time, after onCreateView has assigned them.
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

public class ChangePasswordFragment extends AccountPage {
  /**
   * Assigned in onCreateView; PasswordClickListener clears the new and confirmation fields when
   * validation fails.
   */
  public TextInputEditText currentPasswordField, newPasswordField, confirmPasswordField;

  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
    var marking = R.layout.user_account_change_password;
    var view = inflater.inflate (marking, container, false);
    currentPasswordField = view.findViewById (R.id.user_account_change_password_field_current);
    var inputLayout = (TextInputLayout) view.findViewById (R.id.user_account_change_password_group_current);
    inputLayout.setHint (Translator.INSTANCE.translate ("Account_Current_Password"));
    styleInputField (currentPasswordField, inputLayout);
    newPasswordField = view.findViewById (R.id.user_account_change_password_field_new);
    inputLayout = view.findViewById (R.id.user_account_change_password_group_new);
    inputLayout.setHint (Translator.INSTANCE.translate ("Account_New_Password"));
    styleInputField (newPasswordField, inputLayout);
    confirmPasswordField = view.findViewById (R.id.user_account_change_password_field_new_confirmation);
    inputLayout = view.findViewById (R.id.user_account_change_password_group_new_confirmation);
    inputLayout.setHint (Translator.INSTANCE.translate ("Account_Confirm_New_Password"));
    styleInputField (confirmPasswordField, inputLayout);
    var button = (Button) view.findViewById (R.id.user_account_change_password_button_change);
    button.setText (Translator.INSTANCE.translate ("Account_Change_Password"));
    // Action 0 submits the change; any other action code, 1 here, sends a password reset to the
    // current email.
    button.setOnClickListener (new PasswordClickListener (this, 0));
    styleMajorButton (button);
    button = view.findViewById (R.id.user_account_change_password_button_forgot);
    button.setText (Translator.INSTANCE.translate ("Account_Forgot_Password"));
    button.setOnClickListener (new PasswordClickListener (this, 1));
    styleMinorButton (button);
    return view;
  }

  @Override
  public final int getExtraBottomPadding () {
    return 33;
  }
}
