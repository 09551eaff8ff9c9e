package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.FeedJobTest.click;
import static com.bririvan.zh.tov.bible.FeedJobTest.shownHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.captions.DialogButton;
import app.network.AppStorage;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plans.PlanDetailsFragment;
import app.plans.PlanSetupFragment;
import app.plans.PlansFragment;
import app.ui.MessageDialog;

/** Reading plans: the shipped plan is listed, started with its setup questions, a day checked off by reading it, and stopped. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobTest {

    /** Taps the setup page's date or time and returns the picker it opens. */
    static android.app.AlertDialog picker(AppMainActivity main, PlanSetupFragment setup, String link, String tag) {
        click(setup.webView, link);
        shadowOf(Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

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
        // Dates from another date, the day after tomorrow, no weekday ticked, and one reminder at a
        // time of day already passed today (a minute before now).
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MINUTE, -1);
        int hour = first.get(Calendar.HOUR_OF_DAY), minute = first.get(Calendar.MINUTE);
        first.add(Calendar.MINUTE, 1);
        first.add(Calendar.DATE, 2);
        String pages = "";
        for (int i = 0; i < 10 && !(pages += shownHtml(setup.webView)).contains("PLAN-continue"); i++) {
            android.app.AlertDialog picked = null;
            if (shownHtml(setup.webView).contains("Another date")) click(setup.webView, "R-2");
            // The user unticks every weekday, which counts as every day.
            if (shownHtml(setup.webView).contains("Sunday")) for (int day = 0; day < 7; day++) click(setup.webView, "C-" + day);
            if (shownHtml(setup.webView).contains("id=\"PLAN-date\"")) {
                picked = picker(main, setup, "PLAN-date", "Plan_Setup_Start_Date");
                ((DatePickerDialog) picked).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
            } else if (shownHtml(setup.webView).contains("id=\"PLAN-time\"")) {
                picked = picker(main, setup, "PLAN-time", "Plan_Setup_Reminder_Time");
                ((TimePickerDialog) picked).updateTime(hour, minute);
            }
            if (picked != null) picked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            click(setup.webView, "PLAN-next");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The setup pages show their texts, not their keys.
        assertTrue(pages.contains("Yes, assign dates") && pages.contains("Sunday") && !pages.contains("Weekday_"));
        click(setup.webView, "PLAN-continue");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlanStatus.STARTED, plan.state);
        // Its three readings fall on three days in a row, none left without a day.
        assertEquals(3, plan.buildSchedule().entries.size());
        // The reminders were worked out again: this plan's reminder is the next one, on its own channel.
        assertEquals("beginnings", ((AppStorage) main.getPreferences()).preferences.getString("plan-for-notification", null));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(notifications.getNotificationChannel("channel-plans") != null);
        // Its alarm is set for that time on the first reading's day; then the reminder is posted on
        // that channel, and a tap opens the plan.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        first.set(Calendar.HOUR_OF_DAY, hour);
        first.set(Calendar.MINUTE, minute);
        java.text.SimpleDateFormat at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(at.format(first.getTime()), at.format(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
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
        // A tap on day 2 swaps in its reading by a script that quotes the items' HTML; a raw line
        // break in the quoted text would end the script with a syntax error.
        click(checked.webView, "D-2");
        shadowOf(Looper.getMainLooper()).idle();
        String swap = shadowOf(checked.webView).getLastEvaluatedJavascript();
        assertTrue(swap, swap.startsWith("replaceHtmlInsideContainer('") && swap.contains("R-0") && !swap.contains("\n"));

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
