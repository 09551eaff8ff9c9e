/*
 * Drives the account screens through one full journey in Robolectric: sign up, sign out, sign in,
 * profile and email change, password change and account deletion. The `main` field is set by the
 * test before any helper runs. `page` settles the main looper, then finds a fragment by tag and
 * asserts it is visible. `type` and `press` act on that page's views, and `press` idles the looper
 * afterwards. State is checked both on the fragments' views and on the shared `AccountService`.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.account.AccountService;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountFragment;
import app.ui.MessageDialog;

/** The account: drawer item 330; sign up, sign out, sign in, change profile and password, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    /**
     * Set at the start of the test; page, account and pressDialogButton read it, so they only work
     * after startApp.
     */
    private AppMainActivity main;

    private Fragment page(String tag) {
        // Idling first commits fragment transactions queued by the last click, so the lookup sees
        // the page that click opened.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing or hidden page names itself; null and
        // invisible both fail.
        assertTrue(tag, page != null && page.isVisible());
        return page;
    }

    /**
     * The id must name a TextView inside this page's view; requireView throws if the page has no
     * view.
     */
    private void type(Fragment page, int field, String text) {
        ((TextView) page.requireView().findViewById(field)).setText(text);
    }

    private void press(Fragment page, int button) {
        page.requireView().findViewById(button).performClick();
        // Runs the click's posted work and transactions before the next step reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccountFragment account() {
        // Looked up afresh on each call rather than kept, so assertions check the account fragment
        // showing now.
        AccountFragment account = (AccountFragment) page("Fragment-Account-Login");
        return account;
    }

    private void pressDialogButton(String id) {
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        // The dialog's buttons are links in its web view: following button-ok or button-sign-out
        // acts as tapping that button. A missing dialog makes this throw.
        ContentsLinks.follow(dialog.webView, "file:///android_asset/button-" + id);
    }

    @Test
    public void signsUpOutAndInChangesTheProfileAndPasswordAndDeletesTheAccount() throws InterruptedException {
        main = AppStartTest.startApp();
        AccountService service = AccountService.get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(330));
        AccountFragment account = account();
        // A fresh start has nobody signed in.
        assertSame(account.signedOutView, account.switcher.getCurrentView());

        // Sign up: a short password is refused, then the account is made and shown.
        press(account, R.id.user_account_root_button_sign_up);
        Fragment signUp = page("Fragment-Account-Sign-Up");
        type(signUp, R.id.account_full_name, "Ann Lee");
        type(signUp, R.id.account_email, "ann@example.org");
        // A three-character password is refused: only the message dialog appears, and the sign-up
        // page stays open.
        type(signUp, R.id.account_password, "abc");
        type(signUp, R.id.account_confirm_password, "abc");
        press(signUp, R.id.account_sign_up);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Fragment-Message") != null);
        pressDialogButton("ok");
        // Name and email are kept from before, so only the passwords are typed again.
        type(signUp, R.id.account_password, "secret1");
        type(signUp, R.id.account_confirm_password, "secret1");
        press(signUp, R.id.account_sign_up);
        // On success the account page is shown again, now signed in.
        account = account();
        assertSame(account.signedInView, account.switcher.getCurrentView());
        assertEquals("Ann Lee", account.nameView.getText().toString());

        // Sign out after confirming.
        press(account, R.id.user_account_root_button_sign_out);
        pressDialogButton("sign-out");
        assertNull(service.getCurrentUser());
        // Refreshes the switcher from the service before it is checked.
        account.updateView();
        assertSame(account.signedOutView, account.switcher.getCurrentView());

        // Sign in.
        press(account, R.id.user_account_root_button_sign_in);
        Fragment signIn = page("Fragment-Account-Sign-In");
        type(signIn, R.id.account_email, "ann@example.org");
        type(signIn, R.id.account_password, "secret1");
        press(signIn, R.id.account_sign_in);
        // Success is checked on the service, not on the page.
        assertEquals("ann@example.org", service.getCurrentEmail());

        // Change the name (no password needed), then the email (the password is asked).
        press(account(), R.id.user_account_root_button_change_profile);
        Fragment profile = page("Fragment-Account-Change-Profile");
        // The profile page starts filled with the signed-in email.
        assertEquals("ann@example.org", ((TextView) profile.requireView().findViewById(R.id.user_account_change_profile_field_email)).getText().toString());
        type(profile, R.id.user_account_change_profile_field_full_name, "Ann Smith");
        press(profile, R.id.user_account_change_profile_button_save);
        assertEquals("Ann Smith", account().nameView.getText().toString());
        press(account(), R.id.user_account_root_button_change_profile);
        profile = page("Fragment-Account-Change-Profile");
        type(profile, R.id.user_account_change_profile_field_email, "ann.smith@example.org");
        press(profile, R.id.user_account_change_profile_button_save);
        // An email change asks for the password first, on a page that reuses the delete-account
        // field and button ids.
        Fragment password = page("Fragment-Account-Enter-Password");
        type(password, R.id.user_account_delete_account_field_password, "secret1");
        press(password, R.id.user_account_delete_account_button_delete);
        assertEquals("ann.smith@example.org", account().emailView.getText().toString());

        // Change the password.
        press(account(), R.id.user_account_root_button_change_password);
        Fragment change = page("Fragment-Account-Change-Password");
        type(change, R.id.user_account_change_password_field_current, "secret1");
        type(change, R.id.user_account_change_password_field_new, "secret2");
        type(change, R.id.user_account_change_password_field_new_confirmation, "secret2");
        press(change, R.id.user_account_change_password_button_change);
        // Only checks that the account page came back; the new password is proven when deletion
        // accepts "secret2".
        account();

        // Delete the account with the new password.
        press(account(), R.id.user_account_root_button_change_profile);
        // Deletion is reached from the profile page's delete button.
        press(page("Fragment-Account-Change-Profile"), R.id.user_account_change_profile_button_delete);
        Fragment delete = page("Fragment-Account-Delete");
        type(delete, R.id.user_account_delete_account_field_password, "secret2");
        press(delete, R.id.user_account_delete_account_button_delete);
        assertNull(service.getCurrentUser());
        // Each account() call asserts again that the page is visible.
        assertSame(account().signedOutView, account().switcher.getCurrentView());
        assertTrue(service.signIn("ann.smith@example.org", "secret2") != null);
    }
}
