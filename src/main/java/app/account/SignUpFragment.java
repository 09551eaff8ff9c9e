/*
 * Builds the sign-up form from the account_sign_up layout. For each of the full-name, email,
 * password and confirm-password inputs, it looks up the field and its TextInputLayout, sets a
 * translated hint and applies the page's input styling. It then labels and styles the single
 * sign-up button. Clicks go to a ClickHandler constructed with code 2 and this fragment, not an
 * AccountButtonListener.
 */
package app.account;

import com.bririvan.zh.tov.bible.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.ClickHandler;
import app.util3.Translator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SignUpFragment extends AccountPage {

  /**
   * These four fields are public and assigned only in onCreateView, so they stay null until the
   * view has been inflated.
   */
  public TextInputEditText fullNameField;
  public TextInputEditText emailField;
  public TextInputEditText passwordField;
  public TextInputEditText confirmPasswordField;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = inflater.inflate(R.layout.account_sign_up, container, false);
    // Reused for each field's wrapper layout, since only the hint is set on it.
    TextInputLayout layout;
    Button button;
    Translator translator = Translator.INSTANCE;

    // Full name...
    fullNameField = view.findViewById(R.id.account_full_name);
    layout = view.findViewById(R.id.account_full_name_layout);
    layout.setHint(translator.translate("Account_Full_Name"));
    styleInputField(fullNameField, layout);

    // Email...
    emailField = view.findViewById(R.id.account_email);
    layout = view.findViewById(R.id.account_email_layout);
    layout.setHint(translator.translate("Account_Email_Address"));
    styleInputField(emailField, layout);

    // Password...
    passwordField = view.findViewById(R.id.account_password);
    layout = view.findViewById(R.id.account_password_layout);
    layout.setHint(translator.translate("Account_Password"));
    styleInputField(passwordField, layout);

    // Confirm password...
    confirmPasswordField = view.findViewById(R.id.account_confirm_password);
    layout = view.findViewById(R.id.account_confirm_password_layout);
    layout.setHint(translator.translate("Account_Confirm_Password"));
    styleInputField(confirmPasswordField, layout);

    // Sign up button...
    button = view.findViewById(R.id.account_sign_up);
    button.setText(translator.translate("Account_Sign_Up_Button"));
    // The fragment itself is handed to the handler, so the handler receives the fragment that
    // holds the four input fields above.
    button.setOnClickListener(new ClickHandler(2, this));
    styleMajorButton(button);

    // Finish up.
    return view;
  }

  /**
   * Overrides the page's extra bottom padding. Sign-in returns 32.
   */
  @Override
  public final int getExtraBottomPadding() {
    return 31;
  }
}
