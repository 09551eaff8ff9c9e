/*
 * Opens the share screen from drawer item 300 and checks what each of its three buttons sends. A
 * recursive walk collects the buttons in view-tree order, and a helper clicks one, takes the
 * chooser the activity started and returns the ACTION_SEND inside it. The first two buttons send
 * text links; the third sends the package file as a stream.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.ShareAppFragment;

/** Share the app: drawer item 300; its buttons share the store link, the download link and the APK file. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppJobTest {

    /**
     * Depth first: a parent's buttons are gathered in child order, so list positions follow the
     * layout's order.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static Intent shared(AppMainActivity main, Button button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own chooser.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The button's label is the failure message, naming which button did not start a chooser.
        assertEquals(button.getText().toString(), Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void sharesTheStoreLinkTheDownloadLinkAndTheApkFile() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(300));
        shadowOf(Looper.getMainLooper()).idle();
        ShareAppFragment share = (ShareAppFragment) AppStartTest.top(main);
        List<Button> found = new ArrayList<>();
        buttons(share.requireView(), found);
        // The indexes used below rely on exactly three buttons in this order.
        assertEquals(3, found.size());

        String store = shared(main, found.get(0)).getStringExtra(Intent.EXTRA_TEXT);
        // The store link is built from the running package's name.
        assertTrue(store, store.contains("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
        String download = shared(main, found.get(1)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(download, download.contains("https://example.org/download/scripture-reader.apk"));

        Intent apk = shared(main, found.get(2));
        // The MIME type marks the stream as an Android package file.
        assertEquals("application/vnd.android.package-archive", apk.getType());
        Uri file = apk.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the Uri's last segment is checked, so any provider path works as long as the file
        // name ends in .apk.
        assertTrue(String.valueOf(file), file.getLastPathSegment().endsWith(".apk"));
    }
}
