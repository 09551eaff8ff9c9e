/*
 * Handles both buttons of the sign-in form. Sign-in reads email and password from the fragment and
 * passes them to signIn, and forgot-password sends a reset for the email.
 */
package app.account;

import android.view.View;

import app.util3.StringUtils;
import app.util3.Translator;

public final class AccountButtonListener implements View.OnClickListener {

  // 0 = sign in, anything else = forgot password
  public final int mode;
  public final SignInFragment fragment;

  public AccountButtonListener(SignInFragment fragment, int mode) {
    this.mode = mode;
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    // Sign-in only proceeds when both fields are non-blank, and blank input shows a prompt dialog
    // instead. signIn returns null on success, which navigates back; any other string is shown as
    // the dialog message.
    switch (mode) {

      case 0: {
        String email = AccountPage.textOf(fragment.emailField);
        String password = AccountPage.textOf(fragment.passwordField);
        if (StringUtils.isNotBlank(email) &&
            StringUtils.isNotBlank(password)) {
          // Both fields are passed, so the keyboard is dismissed whichever one had focus.
          fragment.hideKeyboard(fragment.emailField);
          fragment.hideKeyboard(fragment.passwordField);
          String error = fragment.checkInit().signIn(email, password);
          if (error == null) {
            fragment.listener.goBack();
          } else {
            fragment.showDialogOnUi(Translator.INSTANCE.translate("Account_Sign_In_Title"), error);
          }
        } else {
          Translator translator = Translator.INSTANCE;
          fragment.showDialogOnUi(translator.translate("Account_Sign_In_Title"),
              translator.translate("Account_Message_Enter_Email_And_Password"));
        }
        break;
      }

      default: {
        SignInFragment Fragment = fragment;
        String email = AccountPage.textOf(Fragment.emailField);
        // A blank email does nothing, with no dialog. Otherwise the dialog shows the email itself
        // as its message.
        if (StringUtils.isNotBlank(email)) {
          Fragment.checkInit().sendPasswordReset(email);
          Fragment.showDialogOnUi(Translator.INSTANCE.translate("Account_Forgot_Password"), email);
        }
        break;
      }
    }
  }
}
