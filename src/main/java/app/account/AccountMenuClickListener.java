/*
 * Handles the account root's buttons, with one instance per button and a fixed action code. Codes
 * 0, 1 and 3, and every other code except 2, push the sign-in, sign-up, change-profile or
 * change-password page through the hosting activity. Code 2 instead posts a sign-out confirmation
 * dialog.
 */
package app.account;

import app.feed.CallbackAdapter;
import app.captions.DialogButton;
import app.ui.MessageInfo;
import app.ui4.BaseActivity;
import app.util3.Translator;

import android.view.View;

import java.util.EnumSet;

public final class AccountMenuClickListener implements View.OnClickListener {
  public final AccountFragment owner;
  public final int action;

  public AccountMenuClickListener (AccountFragment owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick (View view) {
    switch (action) {
      case 0:
        // The listener is the Activity cast in AccountPage.onAttach. Each navigation calls
        // showPage and then onPageRefresh.
        var listener = (BaseActivity) owner.listener;
        // 导航至登录页面。
        listener.showPage (new SignInFragment (), "Fragment-Account-Sign-In");
        listener.onPageRefresh ();
        break;
      case 1:
        // 导航至注册页面。
        listener = (BaseActivity) owner.listener;
        listener.showPage (new SignUpFragment (), "Fragment-Account-Sign-Up");
        listener.onPageRefresh ();
        break;
      case 2:
        // 确认退出登录。
        var label = Translator.INSTANCE.translate ("Account_Sign_Out_Button");
        var feedback = Translator.INSTANCE.translate ("Account_Sign_Out_Button_Confirmation");
        var dialog = new MessageInfo (label, feedback);
        ((EnumSet) dialog.buttons).add (DialogButton.SIGN_OUT);
        ((EnumSet) dialog.buttons).add (DialogButton.CANCEL);
        // Nothing is signed out in this method; the choice made in the dialog is routed to a
        // CallbackAdapter built with code 5 and the fragment.
        dialog.listener = new CallbackAdapter (5, owner);
        owner.postBarAction (dialog);
        break;
      case 3:
        listener = (BaseActivity) owner.listener;
        listener.showPage (new ChangeProfileFragment (), "Fragment-Account-Change-Profile");
        listener.onPageRefresh ();
        break;
      // Any code outside 0 to 3 lands here, so code 4 and any unexpected value open change
      // password.
      default:
        listener = (BaseActivity) owner.listener;
        listener.showPage (new ChangePasswordFragment (), "Fragment-Account-Change-Password");
        listener.onPageRefresh ();
        break;
    }
  }
}
