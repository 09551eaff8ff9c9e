/*
 * Drives the settings screen end to end through its web page links. Drawer item 400 opens a
 * settings fragment whose HTML lists each form field, with element ids and link targets built from
 * the field's index in the state's field list. Following an I-n link acts on field n: a checkbox
 * toggles, a list opens a choice fragment, and a time opens a picker. Each change is checked in
 * the shared preferences and in the JavaScript sent back to the page. The final steps fire the
 * reminder alarm and check the notification it posts.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import app.util3.Translator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.network.AppStorage;
import app.reader.ContentsFragment;
import app.reader.SettingsFragment;
import app.ui.SettingsListFragment;
import app.ui.TimePickerFragment;
import app.verse.VerseImageBuilder;
import fields.FormField;

/** The settings page: drawer item 400 lists the settings; checkboxes, lists and times change them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Finds a field by its placeholder key, because the page refers to fields only by their
     * position; a missing key fails with that key as the message.
     */
    private static int indexOf(List<FormField> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).placeholder.equals(name)) return i;
        }
        throw new AssertionError(name);
    }

    @Test
    public void checkboxListAndTimeSettingsAreChangedAndSaved() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        // Taken from the contents page before leaving it; the end of the test compares the
        // reminder's reference key with this helper's key.
        VerseImageBuilder today = ((ContentsFragment) AppStartTest.currentPage(main)).getVerseHelper();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(400));
        // Runs the queued fragment transaction so the settings fragment is on top before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) AppStartTest.top(main);
        String html = shadowOf(settings.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body class=\"settings\">") && html.contains("Verse Numbers"));
        assertEquals("Settings", main.titleView.getText().toString());
        List<FormField> fields = (List<FormField>) main.getState().getFields();
        // The preference store behind the app's storage, read directly to prove each change was
        // written.
        SharedPreferences preferences = ((AppStorage) main.getPreferences()).preferences;

        // A checkbox turns off at a click and is saved at once.
        int numbers = indexOf(fields, "verse-numbers");
        // A checkbox element's id is C- followed by the field's index.
        assertTrue(html.contains("id=\"C-" + numbers + "\""));
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + numbers);
        // The default passed is true, so reading false shows the click wrote the value.
        assertFalse(preferences.getBoolean("verse-numbers", true));
        // The field's in-memory selection is the string "false", not a boolean.
        assertEquals("false", fields.get(numbers).selectedKey);

        // A list opens its choices; the chosen one is saved.
        int layout = indexOf(fields, "verse-layout");
        // A list field opens a separate fragment, found by its tag, whose page links each choice
        // as L- plus the choice's position.
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + layout);
        SettingsListFragment list = (SettingsListFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        String choices = shadowOf(list.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(choices, choices.contains("id=\"L-1\"") && choices.contains("One verse per line"));
        ContentsLinks.follow(list.webView, "file:///android_asset/L-1");
        assertEquals("one-per-line", preferences.getString("verse-layout", ""));
        // Choosing closes the list fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List") == null);
        // A chosen label with an apostrophe reaches the page's script as one quoted string.
        Translator.INSTANCE.bundle.getTranslations("Settings_Verse_Layout_Paragraphs").setOrAdd((String) Translator.INSTANCE.bundle.cache, "Paragraph's");
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + layout);
        list = (SettingsListFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        ContentsLinks.follow(list.webView, "file:///android_asset/L-0");
        // The Java literal holds a backslash before the apostrophe, so the script receives one
        // single-quoted string.
        assertEquals("changeSummary(" + layout + ", 'Paragraph\\'s')", shadowOf(settings.webView).getLastEvaluatedJavascript());

        // The daily reminder is turned on.
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + indexOf(fields, "daily-reminder"));

        // A time opens the time picker at the configured time; the time the user sets and confirms
        // with OK is saved as HH:MM and shown as the setting's summary.
        int time = indexOf(fields, "daily-reminder-time");
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + time);
        TimePickerFragment picker = (TimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-Time");
        // The picker fragment's dialog is a TimePickerDialog, which exposes its OK button for the
        // click below.
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        // Hour 8 is the time configured before any change.
        assertEquals(8, shadowOf(dialog).getHourOfDay());
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved time is zero-padded: hour 7 and minute 5 become 07:05.
        assertEquals("07:05", preferences.getString("daily-reminder-time", ""));
        assertEquals("changeSummary(" + time + ", '07:05')", shadowOf(settings.webView).getLastEvaluatedJavascript());
        // Opened again, the picker starts at the time saved.
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + time);
        // Looked up by tag again, because reopening the field creates a new picker.
        TimePickerDialog again = (TimePickerDialog) ((TimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-Time")).getDialog();
        assertEquals(7, shadowOf(again).getHourOfDay());
        assertEquals(5, shadowOf(again).getMinute());

        // The reminder's alarm is set for that time; then today's verse is posted on the reminder
        // channel, and a tap opens it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The alarm's trigger time, formatted in the default time zone, must show the saved time.
        assertEquals("07:05", new java.text.SimpleDateFormat("HH:mm").format(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
        // Firing the alarm and idling the main looper lets the app post the reminder notification,
        // id 41.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(41);
        assertEquals("channel-reminder", reminder.getChannelId());
        today.prepare();
        // The tap intent carries the verse under the notification-reference extra.
        assertEquals(today.referenceKey, shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("notification-reference"));
    }
}
