/*
 * Builds the sign-in form from the account_sign_in layout. Each input gets a translated hint and
 * input styling. The two buttons share AccountButtonListener, which reads this fragment's email
 * and password fields when clicked. Mode 0 selects sign-in and mode 1 selects forgot-password.
 */
package app.account;

import com.bririvan.zh.tov.bible.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util3.Translator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SignInFragment extends AccountPage {

  /**
   * Assigned only in onCreateView, so both fields are null until the view exists. The listener
   * reads them at click time.
   */
  public TextInputEditText emailField;
  public TextInputEditText passwordField;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = inflater.inflate(R.layout.account_sign_in, container, false);
    TextInputLayout layout;
    Button button;
    Translator translator = Translator.INSTANCE;

    // Email...
    emailField = view.findViewById(R.id.account_email);
    // One layout variable is reused for each field's TextInputLayout wrapper, which owns the hint.
    layout = view.findViewById(R.id.account_email_layout);
    layout.setHint(translator.translate("Account_Email_Address"));
    styleInputField(emailField, layout);

    // Password...
    passwordField = view.findViewById(R.id.account_password);
    layout = view.findViewById(R.id.account_password_layout);
    layout.setHint(translator.translate("Account_Password"));
    styleInputField(passwordField, layout);

    // Sign in button...
    button = view.findViewById(R.id.account_sign_in);
    button.setText(translator.translate("Account_Sign_In_Button"));
    // Mode 0 routes this click to the sign-in branch of the listener.
    button.setOnClickListener(new AccountButtonListener(this, 0));
    styleMajorButton(button);

    // Forgot password button...
    button = view.findViewById(R.id.account_forgot_password);
    button.setText(translator.translate("Account_Forgot_Password"));
    // Any non-zero mode takes the listener's forgot-password branch.
    button.setOnClickListener(new AccountButtonListener(this, 1));
    styleMinorButton(button);

    // Finish up.
    return view;
  }

  /**
   * Overrides the page's extra bottom padding. Sign-up returns 31 here.
   */
  @Override
  public final int getExtraBottomPadding() {
    return 32;
  }
}
