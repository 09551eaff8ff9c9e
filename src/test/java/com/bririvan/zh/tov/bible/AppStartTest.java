package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.material.navigation.NavigationView;

import app.network.AppStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The start: the splash loads the library from the shipped assets and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the main looper until the condition holds (the startup task works on a background thread). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the app as the launcher does and returns its main screen once the first page shows. */
    static AppMainActivity startApp() throws InterruptedException {
        // On a device the manifest's androidx.startup provider does this; Robolectric starts no providers.
        WorkManagerImpl.setDelegate(null);   // one per test, as each test has its own application
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        idleUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        idleUntil(() -> currentPage(main) != null);
        return main;
    }

    /** Starts the app again as a new process does: a new application on the same files, then the launcher. */
    static AppMainActivity restartApp() throws InterruptedException {
        Context files = RuntimeEnvironment.getApplication().getBaseContext();
        AppApplication app = new AppApplication();
        app.attachBaseContext(files);
        // The package's LoadedApk answers getApplicationContext(), and the activities built next are attached to the new one.
        ReflectionHelpers.setField(ReflectionHelpers.getField(files, "mPackageInfo"), "mApplication", app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        return startApp();
    }

    static Fragment currentPage(AppMainActivity main) {
        return main.getSupportFragmentManager().getFragments().isEmpty() ? null : main.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void splashLoadsTheLibraryAndOpensTheFirstScreen() throws InterruptedException {
        AppMainActivity main = startApp();
        assertNotNull(main.getState().getFirstPanelBook());
        // handleStartupDestination shows the contents page, as the configuration's launch action says.
        assertEquals("ContentsFragment", currentPage(main).getClass().getSimpleName());
        assertEquals("Contents", main.titleView.getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackReturns() throws InterruptedException {
        AppMainActivity main = startApp();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            // 100 is the contents page already showing; 401 opens the text appearance popup over it.
            if (!item.isVisible() || item.getItemId() == 100 || item.getItemId() == 401) continue;
            main.onNavigationItemSelected(item);
            shadowOf(Looper.getMainLooper()).idle();
            // The configured items (Config.xml menu-items) hand outside targets to the system.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                opened.add(started.getComponent() != null ? started.getComponent().getClassName() + " " + started.getStringExtra("image-filename")
                        : started.getAction() + " " + started.getData());
                continue;
            }
            opened.add(top(main).getClass().getSimpleName());
            main.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item.getTitle().toString(), "ContentsFragment", top(main).getClass().getSimpleName());
            assertFalse(main.isFinishing());
        }
        assertEquals(Arrays.asList("SearchFragment", "LayoutTabsFragment", "HistoryFragment", "AnnotationsFragment",
                "AnnotationsFragment", "AnnotationsFragment", "ShareAppFragment", "DownloadFragment", "PlansFragment", "AccountFragment", "SettingsFragment",
                "FeedFragment", "PdfViewerFragment", AppImageViewerActivity.class.getName() + " illustrations/creation.png",
                "android.intent.action.VIEW http://example.org", "android.intent.action.VIEW mailto:info@example.org",
                "android.intent.action.DIAL tel:+15550100", "android.intent.action.VIEW market://details?id=" + main.getPackageName(),
                "android.intent.action.VIEW fb://page/100000", "android.intent.action.VIEW tg://resolve?domain=example_channel",
                "AboutFragment"), opened);
        assertNotNull(drawer.findItem(1003).getIcon());
        // Back on the first screen leaves the app.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredLicenceShowsItsMessageAndThenCloses() throws InterruptedException {
        AppMainActivity first = startApp();
        // The shipped configuration's trial of 30 days started 40 days ago.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -40);
        ((AppStorage) first.getPreferences()).preferences.edit()
                .putString("start-date", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime())).commit();

        AppMainActivity shown = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isFinishing());   // the first expired start shows the message
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Back leaves the message up; its OK closes the app.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ContentsLinks.follow(((app.ui.MessageDialog) shown.getSupportFragmentManager().findFragmentByTag("Fragment-Message")).webView, "file:///android_asset/button-ok");
        assertTrue(shown.isFinishing());

        AppMainActivity closed = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
    }

    static Fragment top(AppMainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
