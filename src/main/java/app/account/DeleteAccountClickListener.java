/*
 * Handles the delete-account screen's delete and forgot-password buttons. Delete requires a
 * non-blank password, asks the account service to delete the account and steps back twice on
 * success. Forgot sends a reset to the current email when there is one.
 */
package app.account;

import android.view.View;

import app.util3.StringUtils;
import app.util3.Translator;

public final class DeleteAccountClickListener implements View.OnClickListener {
  public final int action;
  public final DeleteAccountFragment owner;

  public DeleteAccountClickListener (DeleteAccountFragment owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick (View view) {
    // 0：删除帐户；其他：忘记密码。
    switch (action) {
      case 0:
        var page = owner;
        var password = AccountPage.textOf (page.passwordField);
        // The keyboard is hidden before validating, so it closes even when the password is blank.
        page.hideKeyboard (page.passwordField);
        if (!StringUtils.isBlank (password)) {
          var error = page.checkInit ().deleteAccount (password);
          if (error == null) {
            // Two steps back leave both this page and the change-profile page that opens it.
            page.listener.goBack ();
            page.listener.goBack ();
            return;
          }
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Delete_Account_Title"), error);
          return;
        }
        String message = Translator.INSTANCE.translate ("Account_Message_Delete_Account_Need_Password");
        page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Delete_Account_Title"), message);
        break;
      default:
        page = owner;
        var address = page.checkInit ().getCurrentEmail ();
        boolean isNotEmpty = StringUtils.isNotBlank (address);
        // With a blank or null current email, nothing is sent and no dialog shows.
        if (isNotEmpty) {
          page.checkInit ().sendPasswordReset (address);
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Forgot_Password"), address);
        }
        break;
    }
  }
}
