/*
 * Handles the change-profile screen's save and delete buttons. Save trims the name and email,
 * rejects a blank name or a malformed email with a dialog, then branches on whether the email
 * changed. An unchanged email saves a new name directly and goes back, while a changed email
 * passes name and email to the password page, where changeProfile is called with the entered
 * password. Delete opens the delete-account page with empty arguments.
 */
package app.account;

import android.os.Bundle;
import android.view.View;

import app.ui4.BaseActivity;
import app.util3.StringUtils;
import app.util3.Translator;

import java.util.regex.Pattern;

public final class ChangeProfileClickListener implements View.OnClickListener {
  public final ChangeProfileFragment owner;
  public final int action;

  public ChangeProfileClickListener (ChangeProfileFragment owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick (View view) {
    // 0：保存资料；其他：删除帐户。
    switch (action) {
      case 0:
        var page = owner;
        var fullName = AccountPage.textOf (page.nameField).trim ();
        var email = AccountPage.textOf (page.emailField).trim ();
        // 表单验证
        var isEmailValid = true;
        if (isEmailValid && StringUtils.isBlank (fullName)) {
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Change_Profile"), Translator.INSTANCE.translate ("Account_Message_Enter_Name"));
          isEmailValid = false;
        }
        if (isEmailValid && !Pattern.compile ("^.+@.+(\\.[^\\.]+)+$").matcher (email).matches ()) {
          page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Change_Profile"), Translator.INSTANCE.translate ("Account_Message_Enter_Valid_Email"));
          isEmailValid = false;
        }
        if (isEmailValid) {
          var service = page.checkInit ();
          // Case is ignored, so changing only the letter case of the email counts as unchanged and
          // asks for no password.
          var isEmailNotChanged = email.equalsIgnoreCase (service.getCurrentEmail ());
          if (isEmailNotChanged) {
            page.hideKeyboard (page.nameField);
            page.hideKeyboard (page.emailField);
            // When the name also matches, nothing is sent and the page just goes back; when the
            // service returns an error, the dialog shows and the page stays.
            if (!fullName.equals (service.getCurrentName ())) {
              var error = service.changeProfile (fullName, email, null);
              if (error != null) {
                page.showDialogOnUi (Translator.INSTANCE.translate ("Account_Change_Profile"), error);
                break;
              }
            }
            ((BaseActivity) page.listener).goBack ();
          } else {
            // An unchanged name is passed on as null, so only a changed name travels in the
            // arguments.
            fullName = fullName.equals (service.getCurrentName ()) ? null : fullName;
            var manager = (BaseActivity) page.listener;
            var passwordPage = new EnterPasswordFragment ();
            String taskString = "task";
            var params = new Bundle ();
            // Task 1 is the only task EnterPasswordClickListener acts on.
            params.putInt (taskString, 1);
            params.putString ("email", email);
            params.putString ("name", fullName);
            passwordPage.setArguments (params);
            manager.showPage (passwordPage, "Fragment-Account-Enter-Password");
            manager.onPageRefresh ();
          }
        }
        break;
      default:
        var manager = (BaseActivity) owner.listener;
        var deleteAccountPage = new DeleteAccountFragment ();
        var bundle = new Bundle ();
        deleteAccountPage.setArguments (bundle);
        manager.showPage (deleteAccountPage, "Fragment-Account-Delete");
        manager.onPageRefresh ();
        break;
    }
  }
}
