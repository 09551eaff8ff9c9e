/*
 * Checks the message dialog by reading the HTML last loaded into its WebView through the
 * Robolectric shadow. It then follows the asset URLs that the page's links would navigate to. The
 * first test builds a MessageInfo with two buttons, one checkbox, determinate progress and a
 * listener that records each callback as a string in order. After the height report and three
 * clicks, it checks that exact order and that the dialog tagged "Fragment-Message" has gone. The
 * second test passes a Runnable to showConfirm and expects an OK-only page whose button runs it
 * once and closes the dialog.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.ui.MessageDialog;
import app.ui.MessageDialogListener;
import app.ui.MessageInfo;

/** Messages and dialogs: a message with buttons, checkboxes and progress; its clicks reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogJobTest {

    @Test
    public void showsButtonsCheckboxesAndProgressAndReportsTheClicks() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        // The list records callbacks in arrival order, so the final equality check also tests
        // their order.
        List<String> heard = new ArrayList<>();
        MessageInfo info = new MessageInfo("Downloads", "Download the audio?\nIt is 3 MB.");
        info.buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
        ((ArrayList<String>) info.checkboxes).add("Always download");
        info.progress = ProgressMode.DETERMINATE;
        info.listener = new MessageDialogListener() {
            @Override public void onButtonClicked(DialogButton button) { heard.add(button.name()); }
            @Override public void onCheckboxChanged(boolean checked) { heard.add("checked " + checked); }
        };
        main.showMessage(info);
        shadowOf(Looper.getMainLooper()).idle();

        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        String html = shadowOf(dialog.webView).getLastLoadDataWithBaseURL().data;
        // The head must open with the charset meta tag, and a meta tag must not follow directly
        // after a CSS link.
        assertTrue(html, html.contains("<head>\n<meta charset=\"utf-8\"") && !html.contains("text/css\">\n<meta"));
        assertTrue(html, html.contains("Downloads") && html.contains("Download the audio?") && html.contains("It is 3 MB."));
        assertTrue(html, html.contains("id=\"checkbox-0\"") && html.contains("Always download"));
        assertTrue(html, html.contains("id=\"progress\""));
        assertTrue(html, html.contains("id=\"yes\">Yes") && html.contains("id=\"no\">No"));

        // The page reports the measured height; the dialog then takes it.
        ContentsLinks.follow(dialog.webView, "file:///android_asset/measure-height-120");
        // The URL carries 120 as the reported height; the test only requires that some positive
        // height was taken.
        assertTrue(dialog.measuredHeight > 0);

        ContentsLinks.follow(dialog.webView, "file:///android_asset/checkbox-checked-0");
        ContentsLinks.follow(dialog.webView, "file:///android_asset/checkbox-unchecked-0");
        ContentsLinks.follow(dialog.webView, "file:///android_asset/button-yes");
        // Checking then unchecking gives two checkbox callbacks before the button's name, "YES"
        // from the enum's name().
        assertEquals(List.of("checked true", "checked false", "YES"), heard);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
    }

    @Test
    public void aConfirmationClosesAtItsOkButton() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        List<Boolean> done = new ArrayList<>();
        main.showConfirm("Title", "Saved.", () -> done.add(true));
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        String html = shadowOf(dialog.webView).getLastLoadDataWithBaseURL().data;
        // A confirmation has only the OK button; the absence of a "no" id shows that No is not
        // offered.
        assertTrue(html, html.contains("Saved.") && html.contains("id=\"ok\">OK") && !html.contains("id=\"no\""));
        ContentsLinks.follow(dialog.webView, "file:///android_asset/button-ok");
        assertEquals(List.of(true), done);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
    }
}
