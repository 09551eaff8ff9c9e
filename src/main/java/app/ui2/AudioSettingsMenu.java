/*
 * Provides static helpers for the audio settings menu. One chooses which item ids appear from two
 * boolean reader settings. The others build each item's translated label: the sleep timer with its
 * status or countdown, and playback speed shown to one decimal.
 */
package app.ui2;

import app.feed.TextFormat;
import app.reader2.ReaderSession;
import app.util3.Translator;

import android.widget.ArrayAdapter;

import java.util.Locale;

public abstract class AudioSettingsMenu
        extends ArrayAdapter<Integer> {

    public static final int defaultIndex = 0;

    public static String timerLabel(int timer) {
        Translator translator = Translator.INSTANCE;
        // 0 gives the "off" text and 1 gives the singular minute text. Any other value is
        // formatted into the N-minutes text; 5, for example, passes 5.
        if (timer == 0) {
            return translator.translate("Settings_Audio_Timer_Off");
        } else if (timer == 1) {
            return translator.translate("Settings_Audio_Timer_1_Minute");
        } else {
            return translator.format("Settings_Audio_Timer_N_Minutes", timer);
        }
    }

    /**
     * The first pass only counts enabled items so the array is exactly sized. The second pass must
     * test the same keys in the same order. Speed (6000) always comes before the timer (6001).
     * With both settings off the result is an empty array.
     */
    public static int[] enabledMenuIds(ReaderSession book) {
        int count = 0;
        if (book.readerSettings.getSettings().getBoolean("settings-audio-speed")) {
            count += 1;
        }
        if (book.readerSettings.getSettings().getBoolean("audio-sleep-timer-button")) {
            count += 1;
        }

        int[] result = new int[count];
        int i = 0;

        if (book.readerSettings.getSettings().getBoolean("settings-audio-speed")) {
            result[i] = 6000;
            i++;
        }
        if (book.readerSettings.getSettings().getBoolean("audio-sleep-timer-button")) {
            result[i] = 6001;
        }

        return result;
    }

    public static String menuItemLabel(
            ReaderSession book,
            int itemId,
            int countdown,
            String status) {

        Translator translator = Translator.INSTANCE;
        String result;

        // Only 6001 is treated as the timer. Every other id gets the speed label.
        if (itemId == 6001) {
            /// sleep timer
            result = translator.translate("Settings_Audio_Timer");
            // A non-empty status replaces the countdown text. status must be non-null because
            // isEmpty is called on it.
            if (!status.isEmpty()) {
                result = TextFormat.concat(result, ": ", status);
            } else {
                result += ": " + AudioSettingsMenu.timerLabel(countdown);
            }
            return result;
        } else {
            /// speed
            float speed = book.readerSettings.getSettings().getAudioSpeed();
            result = translator.translate("Settings_Audio_Speed_Menu_Item");

            //append speed
            result += " ";
            // Locale.US forces a '.' separator, so the "1.0" comparison works in every locale. For
            // example, 1.5 gives "1.5x", while 0.96 rounds to "1.0" and shows the "normal" text.
            String speedString = String.format(Locale.US, "%.1f", speed);
            if (speedString.equals("1.0")) {
                speedString = translator.translate("Settings_Audio_Speed_Normal");
            } else {
                speedString += "x";
            }
            result += speedString;
            return result;
        }
    }

    protected AudioSettingsMenu() {
        super(null, 0);
    }

}
