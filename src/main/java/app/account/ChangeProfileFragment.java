/*
 * Builds the change-profile screen with full-name and email inputs, each themed and given a
 * translated hint, plus a save button and a delete-account button. Both buttons are wired to
 * ChangeProfileClickListener, with actions 0 and 1.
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

public class ChangeProfileFragment extends AccountPage {
  /**
   * Read at click time by ChangeProfileClickListener, which trims their text before validating it.
   */
  public TextInputEditText nameField, emailField;

  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state) {
    int marking = R.layout.user_account_change_profile;
    var view = inflater.inflate (marking, container, false);
    nameField = view.findViewById (R.id.user_account_change_profile_field_full_name);
    TextInputLayout inputLayout = view.findViewById (R.id.user_account_change_profile_group_full_name);
    String message = Translator.INSTANCE.translate ("Account_Full_Name");
    inputLayout.setHint (message);
    styleInputField (nameField, inputLayout);
    emailField = view.findViewById (R.id.user_account_change_profile_field_email);
    inputLayout = view.findViewById (R.id.user_account_change_profile_group_email);
    inputLayout.setHint (Translator.INSTANCE.translate ("Account_Email_Address"));
    styleInputField (emailField, inputLayout);
    var button = (Button) view.findViewById (R.id.user_account_change_profile_button_save);
    button.setText (Translator.INSTANCE.translate ("Account_Save_Changes_Button"));
    // Action 0 saves; any other code, 1 here, opens the delete-account page.
    button.setOnClickListener (new ChangeProfileClickListener (this, 0));
    styleMajorButton (button);
    button = view.findViewById (R.id.user_account_change_profile_button_delete);
    button.setText (Translator.INSTANCE.translate ("Account_Delete_Account_Button"));
    button.setOnClickListener (new ChangeProfileClickListener (this, 1));
    styleMinorButton (button);
    // The result of this call is discarded; each later call fetches the service again.
    checkInit ();
    // The fields start with the signed-in user's name and email, which the save compares against.
    nameField.setText (checkInit ().getCurrentName ());
    emailField.setText (checkInit ().getCurrentEmail ());
    return view;
  }

  @Override
  public final int getExtraBottomPadding () {
    return 34;
  }
}
