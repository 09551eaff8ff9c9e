package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.network.AppStorage;
import app.reader.SettingsFragment;
import app.ui.SettingsListFragment;
import app.ui.TimePickerFragment;
import fields.FormField;

/** The settings page (J36): drawer item 400 lists the settings; checkboxes, lists and times change them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private static int indexOf(List<FormField> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).placeholder.equals(name)) return i;
        }
        throw new AssertionError(name);
    }

    @Test
    public void checkboxListAndTimeSettingsAreChangedAndSaved() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(400));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) AppStartTest.top(main);
        String html = shadowOf(settings.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<body class=\"settings\">") && html.contains("Verse Numbers"));
        assertEquals("Settings", main.titleView.getText().toString());
        List<FormField> fields = (List<FormField>) main.getState().getFields();
        SharedPreferences preferences = ((AppStorage) main.getPreferences()).preferences;

        // A checkbox turns off at a click and is saved at once.
        int numbers = indexOf(fields, "verse-numbers");
        assertTrue(html.contains("id=\"C-" + numbers + "\""));
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + numbers);
        assertFalse(preferences.getBoolean("verse-numbers", true));
        assertEquals("false", fields.get(numbers).selectedKey);

        // A list opens its choices; the chosen one is saved.
        int layout = indexOf(fields, "verse-layout");
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + layout);
        SettingsListFragment list = (SettingsListFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        String choices = shadowOf(list.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(choices, choices.contains("id=\"L-1\"") && choices.contains("Verse Layout One Per Line"));
        ContentsLinks.follow(list.webView, "file:///android_asset/L-1");
        assertEquals("one-per-line", preferences.getString("verse-layout", ""));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List") == null);

        // A time opens the time picker; the time set is saved as HH:MM.
        int time = indexOf(fields, "daily-reminder-time");
        ContentsLinks.follow(settings.webView, "file:///android_asset/I-" + time);
        TimePickerFragment picker = (TimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-Time");
        assertTrue(picker.getDialog().isShowing());
        picker.onTimeSet(null, 7, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", preferences.getString("daily-reminder-time", ""));
    }
}
