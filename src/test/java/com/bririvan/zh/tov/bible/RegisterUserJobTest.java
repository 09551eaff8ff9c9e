package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.captions.AccessMode;
import app.captions.UserPageStyles;
import app.ui.AddUserFragment;
import app.ui.MessageDialog;
import stubs.server.StubServers;

/**
 * Register a user (J34), access mode "register": the form shows the configured fields, a form
 * without its required fields or without a connection is refused, a filled one passes the
 * connection check and shows the completed page; the next start asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterUserJobTest {

    private static final String FORM = "file:///android_asset/?form-id=add-user";

    /** Starts the app again as the launcher would, the configuration's access mode being register. */
    private static AppMainActivity startRegistering(AppMainActivity first) {
        UserPageStyles access = first.getState().settings2.accessSettings;
        access.mode = AccessMode.REGISTER;
        access.applyStyles();
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, first.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String message(AppMainActivity main) {
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        return dialog != null ? dialog.messageInfo.kind : "";
    }

    private static String page(AddUserFragment form) {
        return shadowOf(form.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theFormRegistersTheUserAfterTheConnectionCheck() throws Exception {
        StubServers stubs = StubServers.startAll();
        try {
            // A device grants the manifest's normal permissions at install; Robolectric does not.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            FeedJobTest.online();
            AppMainActivity first = AppStartTest.startApp();
            AppMainActivity main = startRegistering(first);
            AddUserFragment form = (AddUserFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
            assertNotNull(form);
            String html = page(form);
            assertTrue(html, html.contains("<div class=\"title\">Register</div>"));
            assertTrue(html.contains("name=\"input-name\""));
            assertTrue(html.contains("type=\"tel\" class=\"user-detail-input\" name=\"input-phone\""));
            assertTrue(html.contains("<option value=\"north\">North</option>"));
            assertTrue(html.contains("name=\"input-consent\""));

            // The name and the consent are required.
            ContentsLinks.follow(form.webView, FORM + "&input-phone=555");
            assertTrue(message(main).endsWith("Name, I agree to be contacted"));
            SharedPreferences prefs = main.getPreferences();
            assertEquals("", prefs.getString("registered-user-id", ""));

            // Without a connection the form is not taken.
            String filled = FORM + "&input-name=Ann+Lee&input-region=north&input-consent=yes";
            stubs.connectivity.setOnline(false);
            ContentsLinks.follow(form.webView, filled);
            AppStartTest.idleUntil(() -> message(main).contains("Check Internet Connection"));
            assertEquals("", prefs.getString("registered-user-id", ""));

            stubs.connectivity.setOnline(true);
            ContentsLinks.follow(form.webView, filled);
            AppStartTest.idleUntil(() -> page(form).contains("<body class=\"user-registered\""));
            assertTrue(page(form).contains("<div class=\"text-line\">Welcome Ann Lee!</div>"));
            assertTrue(prefs.getString("registered-user-id", "").length() > 0);

            // Registered: the next start opens the app without the form.
            AppMainActivity again = startRegistering(first);
            assertNull(again.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register"));
        } finally {
            stubs.stopAll();
        }
    }
}
