/*
 * Builds the delete-account screen: translated info text, a password input, a major delete button
 * on DeleteAccountClickListener action 0 and a minor forgot-password button on action 1. The
 * password field is public so the listener can read it at click time.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.R;
import app.util3.Translator;

public class DeleteAccountFragment extends AccountPage {
  /**
   * Only set after onCreateView; DeleteAccountClickListener reads it and hides the keyboard for
   * it.
   */
  public TextInputEditText passwordField;
  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
    View view = inflater.inflate (
      R.layout.user_account_delete_account,
      container,
      false
    );
    final TextView info = view.findViewById (R.id.user_account_delete_account_info);
    info.setText (Translator.INSTANCE.translate ("Account_Delete_Account_Info"));
    styleText (info);
    passwordField = view.findViewById (R.id.user_account_delete_account_field_password);
    final TextInputLayout inputLayout = view.findViewById (R.id.user_account_delete_account_group_password);
    inputLayout.setHint (Translator.INSTANCE.translate ("Account_Password"));
    styleInputField (passwordField, inputLayout);
    final Button deleteButton =
      (Button) view.findViewById (R.id.user_account_delete_account_button_delete);
    deleteButton.setText (Translator.INSTANCE.translate ("Account_Delete_Account_Button"));
    // On success the delete listener steps back twice, so this page must be opened from the
    // change-profile page for that to land on the account page.
    deleteButton.setOnClickListener (new DeleteAccountClickListener (this, 0));
    styleMajorButton (deleteButton);
    final Button forgotButton = (Button) view.findViewById (R.id.user_account_change_password_button_forgot);
    forgotButton.setText (Translator.INSTANCE.translate ("Account_Forgot_Password"));
    forgotButton.setOnClickListener (new DeleteAccountClickListener (this, 1));
    styleMinorButton (forgotButton);
    return view;
  }

  @Override
  public final int getExtraBottomPadding () {
    return 36;
  }
}
