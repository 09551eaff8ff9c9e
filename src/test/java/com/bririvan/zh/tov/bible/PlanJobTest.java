package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.FeedJobTest.click;
import static com.bririvan.zh.tov.bible.FeedJobTest.shownHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.captions.DialogButton;
import app.network.AppStorage;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plans.PlanDetailsFragment;
import app.plans.PlanSetupFragment;
import app.plans.PlansFragment;
import app.ui.MessageDialog;

/** Reading plans (J26): the shipped plan is listed, started with its setup questions, a day checked off by reading it, and stopped. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobTest {

    @Test
    public void aPlanIsChosenSetUpStartedAndStopped() throws Exception {
        // The user lets the app post notifications (plan reminders).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppMainActivity main = AppStartTest.startApp();
        MenuItem plans = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(315);
        assertTrue(plans.isVisible());
        main.onNavigationItemSelected(plans);
        AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof PlansFragment);
        PlansFragment list = (PlansFragment) AppStartTest.top(main);
        AppStartTest.idleUntil(() -> shownHtml(list.webView).contains("Beginnings"));
        assertTrue(shownHtml(list.webView).contains("3 days"));

        click(list.webView, "P-beginnings");
        AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof PlanDetailsFragment);
        PlanDetailsFragment details = (PlanDetailsFragment) AppStartTest.top(main);
        PlanSetup plan = main.getState().getHighlights().findPlan("beginnings");

        click(details.webView, "PLAN-start");
        AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof PlanSetupFragment);
        PlanSetupFragment setup = (PlanSetupFragment) AppStartTest.top(main);
        // The default answers: dates from today, every weekday, one reminder at 07:30.
        String pages = "";
        for (int i = 0; i < 10 && !(pages += shownHtml(setup.webView)).contains("PLAN-continue"); i++) {
            click(setup.webView, "PLAN-next");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The setup pages show their texts, not their keys.
        assertTrue(pages.contains("Yes, assign dates") && pages.contains("Sunday") && !pages.contains("Weekday_"));
        click(setup.webView, "PLAN-continue");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlanStatus.STARTED, plan.state);
        // The reminders were worked out again: this plan's reminder is the next one, on its own channel.
        assertEquals("beginnings", ((AppStorage) main.getPreferences()).preferences.getString("plan-for-notification", null));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(notifications.getNotificationChannel("channel-plans") != null);
        // Its alarm is set for 07:30; then the reminder is posted on that channel, and a tap opens the plan.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals("07:30", new java.text.SimpleDateFormat("HH:mm").format(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(notifications).getNotification(42);
        assertEquals("channel-plans", reminder.getChannelId());
        assertEquals("beginnings", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("notification-plan"));
        AppStartTest.idleUntil(() -> AppStartTest.top(main) == details);
        assertTrue(shownHtml(details.webView).contains("id=\"D-3\""));
        assertTrue(shownHtml(details.webView).contains("Gen 1"));
        assertTrue(shownHtml(details.webView).contains("id=\"C-0\"") && shownHtml(details.webView).contains("ic_checkbox_outline_24_black.png"));

        // The user reads day 1's chapter; at its end the plan block tells the reading is done and leads back to the plan.
        click(details.webView, "R-0");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        AppStartTest.idleUntil(() -> main.getBookViewer() != null && main.getBookViewer().getPrimaryPlayer() != null
                && shownHtml(main.getBookViewer().getPrimaryPlayer().webView).contains("plan-progress"));
        String chapter = shownHtml(main.getBookViewer().getPrimaryPlayer().webView);
        assertTrue(chapter, chapter.contains("plan-progress-info") && chapter.contains("PLAN-view"));
        ReadJobsTest.click(main.getBookViewer().getPrimaryPlayer().webView, "PLAN-view");
        AppStartTest.idleUntil(() -> AppStartTest.top(main) instanceof PlanDetailsFragment && AppStartTest.top(main) != details);
        PlanDetailsFragment checked = (PlanDetailsFragment) AppStartTest.top(main);
        AppStartTest.idleUntil(() -> shownHtml(checked.webView).contains("plan-day"));
        // Day 1 is checked off: its box shows done and its reading's checkbox is ticked; day 2 is still open.
        String days = shownHtml(checked.webView);
        assertTrue(days, days.contains("plan-day-box-completed\" id=\"D-1\"") && days.contains("plan-day-box-uncompleted\" id=\"D-2\""));
        assertTrue(days, days.contains("ic_checkbox_24_black.png"));
        assertTrue(plan.getDay(1).isComplete() && !plan.getDay(2).isComplete());

        // The plan's settings tab offers to stop it.
        checked.tabLayout.selectTab(checked.tabLayout.getTabAt(checked.tabLayout.getTabCount() - 1));
        AppStartTest.idleUntil(() -> shownHtml(checked.webView).contains("PLAN-stop"));
        click(checked.webView, "PLAN-stop");
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog confirm = (MessageDialog) AppStartTest.top(main);
        String yes = "button-" + DialogButton.YES.label;
        // The page's script navigates to "button-" and the id of the button pressed.
        assertTrue(shownHtml(confirm.webView).contains("id=\"" + DialogButton.YES.label + "\""));
        click(confirm.webView, yes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlanStatus.STOPPED, plan.state);
        assertEquals(checked, AppStartTest.top(main));
    }
}
