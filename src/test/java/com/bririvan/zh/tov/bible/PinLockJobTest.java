/*
 * Opens the PIN entry screen from drawer item 360 and types on its keypad by resolving each
 * digit's button id at run time. The fragment's own getPin supplies the right code. The display is
 * checked after partial entry, backspace and clear. The right code must leave failCount at 0 with
 * no message. A different four-digit code is then entered three times, each showing a message and
 * raising failCount by one, and a fourth wrong entry makes the activity finish.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.MessageDialog;
import app.ui.PinFragment;

/** The PIN lock: the PIN screen takes digits on its keypad; a wrong PIN is told, four close the app. */
@RunWith(RobolectricTestRunner.class)
public class PinLockJobTest {

    /**
     * Each digit maps to a resource id named "button" plus the digit, looked up in the app's
     * package. The main looper is idled once after all the clicks, not after each one.
     */
    private static void type(PinFragment pin, String digits) {
        for (char digit : digits.toCharArray()) {
            int id = pin.getResources().getIdentifier("button" + digit, "id", pin.requireContext().getPackageName());
            pin.requireView().findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theKeypadEntersThePinAndWrongEntriesAreRefused() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        main.onNavigationItemSelected(new RoboMenuItem(360));
        shadowOf(Looper.getMainLooper()).idle();
        PinFragment pin = (PinFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-PIN-Entry");
        String code = pin.getPin();
        assertEquals(4, code.length());
        // There are four slots separated by three spaces: "_" marks an empty slot and "*" an
        // entered digit, as the checks after typing two digits and after backspace show.
        assertEquals("_   _   _   _", pin.pinDisplay.getText().toString());

        type(pin, code.substring(0, 2));
        assertEquals("*   *   _   _", pin.pinDisplay.getText().toString());
        pin.requireView().findViewById(R.id.backspace).performClick();
        assertEquals("*   _   _   _", pin.pinDisplay.getText().toString());
        // Clearing before typing the full code keeps the earlier digits from counting toward it.
        pin.requireView().findViewById(R.id.clear).performClick();

        // The right PIN is taken without a message.
        type(pin, code);
        assertEquals(0, pin.failCount);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Fragment-Message"));
        pin.requireView().findViewById(R.id.clear).performClick();

        // The wrong code only has to differ from the real one; if the real code is 1111, 2222 is
        // used instead.
        String wrong = code.equals("1111") ? "2222" : "1111";
        // Entries 1 to 3 each raise failCount to i and show a message while the app stays open;
        // the fourth wrong entry below closes it.
        for (int i = 1; i <= 3; i++) {
            type(pin, wrong);
            MessageDialog message = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
            assertNotNull(message);
            assertEquals(i, pin.failCount);
            assertFalse(main.isFinishing());
        }
        type(pin, wrong);
        assertTrue(main.isFinishing());
    }
}
