/*
 * Handles the enter-password screen. Submit reads the task, email and name from the page's
 * arguments and, for task 1 with an email present, calls changeProfile with the typed password.
 * Forgot sends a reset to the current email.
 */
package app.account;

import android.view.View;

import app.util3.StringUtils;
import app.util3.Translator;

public final class EnterPasswordClickListener implements View.OnClickListener {
  public final EnterPasswordFragment owner;
  public final int action;

  public EnterPasswordClickListener (EnterPasswordFragment owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick (View view) {
    // 0：提交密码；其他：忘记密码。
    switch (action) {
      case 0:
        var page = owner;
        // The page must be created with arguments, as ChangeProfileClickListener does with task 1,
        // the email and a possibly null name.
        var task = page.getArguments ().getInt ("task");
        var verifyPassword = task == 1;
        if (verifyPassword) {
          var email = page.getArguments ().getString ("email", null);
          var name = page.getArguments ().getString ("name", null);
          var password = AccountPage.textOf (page.passwordField);
          page.hideKeyboard (page.passwordField);
          var service = page.checkInit ();
          // Any other task, or a missing email, makes submit do nothing, not even show a dialog.
          if (email != null) {
            var error = service.changeProfile (name, email, password);
            if (error == null) {
              // Back past the profile page to the account page.
              page.listener.goBack ();
              page.listener.goBack ();
            } else {
              page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Change_Profile"), error);
            }
          }
        }
        break;
      default:
        page = owner;
        var address = page.checkInit ().getCurrentEmail ();
        boolean isNotEmpty = StringUtils.isNotBlank (address);
        if (isNotEmpty) {
          page.checkInit ().sendPasswordReset (address);
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Forgot_Password"), address);
        }
        break;
    }
  }
}
