/*
 * Handles the change-password screen. The change action checks that the new password is non-blank
 * and at least six characters, then that the confirmation matches, stopping at the first failure
 * with a dialog. If both checks pass, it asks the account service to change the password and goes
 * back on success. The forgot action sends a reset to the current email.
 */
package app.account;

import android.view.View;

import app.util3.StringUtils;
import app.util3.Translator;

public final class PasswordClickListener implements View.OnClickListener {
  public final ChangePasswordFragment owner;
  public final int action;

  public PasswordClickListener (ChangePasswordFragment owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick (View view) {
    // 0：修改密码；其他：忘记密码。
    switch (action) {
      case 0:
        var page = owner;
        var currentPassword = AccountPage.textOf (page.currentPasswordField);
        var newPassword = AccountPage.textOf (page.newPasswordField);
        var passwordConfirmation = AccountPage.textOf (page.confirmPasswordField);
        var isValid = true;
        var string = Translator.INSTANCE;
        // Example: "abc12" has 5 characters and fails, and both the new and confirmation fields
        // are cleared so the user retypes both.
        if (isValid && (StringUtils.isBlank (newPassword) || newPassword.length () < 6)) {
          page.showDialogOnUi (
            string.translate ("Account_Change_Password"),
            string.translate ("Account_Message_Enter_Valid_Password")
          );
          page.newPasswordField.setText ("");
          page.confirmPasswordField.setText ("");
          isValid = false;
        }
        if (isValid && !newPassword.equals (passwordConfirmation)) {
          page.showDialogOnUi (
            string.translate ("Account_Change_Password"),
            string.translate ("Account_Message_Passwords_Not_Matching")
          );
          // Only the confirmation is cleared here, because the new password has already passed its
          // check.
          page.confirmPasswordField.setText ("");
          isValid = false;
        }
        if (isValid) {
          // The current password is not checked here; a blank one goes to the service as it is.
          var error = page.checkInit ().changePassword (currentPassword, newPassword);
          if (error == null) {
            page.listener.goBack ();
          } else {
            page.showDialogOnUi (string.translate ("Account_Change_Password"), error);
          }
        }
        break;
      default:
        page = owner;
        var address = page.checkInit ().getCurrentEmail ();
        var isNotEmpty = StringUtils.isNotBlank (address);
        if (isNotEmpty) {
          page.checkInit ().sendPasswordReset (address);
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Forgot_Password"), address);
        }
        break;
    }
  }
}
