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
 * Register a user, access mode "register": the form shows the configured fields, a form
 * without its required fields or without a connection is refused, a filled one passes the
 * connection check and shows the completed page; the next start asks no more. Saved users are
 * listed and exported as CSV, and the access code dialog shows and shares a code.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterUserJobTest {

    private static final String FORM = "file:///android_asset/?form-id=add-user";

    /** Starts the app again as the launcher would, the configuration's access mode being register. */
    private static AppMainActivity startRegistering(AppMainActivity first) {
        UserPageStyles access = first.getState().readerSettings.accessSettings;
        access.mode = AccessMode.REGISTER;
        access.applyStyles();
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, first.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String message(AppMainActivity main) {
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        return dialog != null ? dialog.messageInfo.body : "";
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
            // The configuration gives the phone's description in English, then in French.
            assertTrue(html.contains(">Optional<"));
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
            AppStartTest.idleUntil(() -> message(main).contains("Please check your internet connection."));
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

    /**
     * FileProvider keeps the roots it resolved (this test's own data folder) in a static cache that
     * outlives the test; the next test sharing a file has another data folder.
     */
    @org.junit.After
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The text shared through the chooser the app last started. */
    private static android.content.Intent shared(AppMainActivity main) {
        android.content.Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    }

    @Test
    public void savedUsersAreListedAndExportedAndAnAccessCodeIsShownAndShared() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        AppApplication app = (AppApplication) main.getApplication();
        if (app.settingsHolder == null) {
            app.settingsHolder = new app.render.ContentRenderer(app, 9);
        }
        // Users an administrator added on this device earlier, in the users file the form writes (code mode).
        java.io.File file = new java.io.File(app.settingsHolder.getUserFile(new java.util.Date()));
        file.getParentFile().mkdirs();
        java.nio.file.Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<users>\n"
                + "  <user date=\"2026-12-16 09:30:00\">\n    <detail code=\"name\" value=\"Ann Lee\"/>\n"
                + "    <detail code=\"region\" value=\"north\"/>\n    <detail code=\"consent\" value=\"yes\"/>\n  </user>\n"
                + "  <user date=\"2026-12-16 10:05:00\">\n    <detail code=\"name\" value=\"Lee, Bob\"/>\n"
                + "    <detail code=\"region\" value=\"\"/>\n  </user>\n</users>");

        // The user list (page 20): nothing in the first commit opens it; it is shown as the activity shows its pages.
        main.showPage(new app.ui.UserListFragment(), "Users");
        main.setCurrentPage(20);
        shadowOf(Looper.getMainLooper()).idle();
        app.ui.UserListFragment list = (app.ui.UserListFragment) AppStartTest.top(main);
        String html = shadowOf(list.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body class=\"user-list\"") && html.contains(">Ann Lee<") && html.contains(">Lee, Bob<"));
        assertTrue(html, html.contains("16 Dec 2026 | 09:30"));

        // Share on the toolbar exports them as users.csv: a row each, a value with a comma quoted, the date last.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2131362241));
        android.content.Intent send = shared(main);
        android.net.Uri csv = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(csv), String.valueOf(csv).endsWith("users.csv"));
        java.io.File exported = new java.io.File(main.getExternalCacheDir() != null ? main.getExternalCacheDir() : main.getCacheDir(), "users.csv");
        assertEquals("Ann Lee,north,yes,2026-12-16 09:30:00\r\n\"Lee, Bob\",,2026-12-16 10:05:00",
                new String(java.nio.file.Files.readAllBytes(exported.toPath()), java.nio.charset.StandardCharsets.UTF_8));

        // The access code dialog, as the form shows it after adding a user in code mode: the code in pairs, and shared.
        app.ui.AccessCodeDialog code = new app.ui.AccessCodeDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("access-code", "123456");
        code.setArguments(args);
        code.show(main.getSupportFragmentManager(), "Fragment-Users-Show-Access-Code");
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf(code.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<span class=\"access-code\">12 34 56</span>"));
        ContentsLinks.follow(code.webView, "file:///android_asset/SHARE");
        assertEquals("Code: 12 34 56", shared(main).getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
