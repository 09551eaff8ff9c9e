package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.AudioReadAlongTest.follow;
import static com.bririvan.zh.tov.bible.AudioReadAlongTest.lastScript;
import static com.bririvan.zh.tov.bible.AudioReadAlongTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import app.audio.RepeatMode;
import app.media.AudioState;
import app.network.AppStorage;
import app.reader.AudioPlayerFragment;
import app.ui.SettingsListFragment;

/**
 * The controls steer the read-along: the audio bar's phrase and 10 s buttons and seek bar,
 * the speed and sleep timer of the audio settings menu, the repeat button's modes at the end of
 * a verse or of the chapter's audio, and the media notification's play and pause
 * (C01-GEN-001: 25.3 s, verse 2 from 3.098 s, 3 from 7.305 s, 4 from 10.442 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControlsTest {

    private final AudioReadAlongTest decoders = new AudioReadAlongTest();

    @Before
    public void addDecoder() {
        decoders.addDecoder();
    }

    @After
    public void removeDecoder() {
        decoders.removeDecoder();
    }

    @Test
    public void buttonsSeekBarSpeedRepeatModesAndSleepTimerSteerTheReadAlong() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        AudioPlayerFragment reader = AudioReadAlongTest.openGenesisAudio(main);
        reader.audioButtonController.performClick();   // play
        follow(() -> highlights(reader, "1"));

        // Next phrase twice, previous phrase once, back 10 s: the audio and the highlight move.
        reader.rewindButton.performClick();
        follow(() -> highlights(reader, "2") && reader.isPlaying());
        assertTrue(position(reader) >= 3098 && position(reader) < 7305);
        reader.rewindButton.performClick();
        follow(() -> highlights(reader, "3") && reader.isPlaying());
        assertTrue(position(reader) >= 7305);
        reader.forwardButton.performClick();
        follow(() -> highlights(reader, "2") && reader.isPlaying());
        assertTrue(position(reader) < 7305);
        reader.pauseButton.performClick();
        follow(() -> highlights(reader, "1") && reader.isPlaying());

        // The seek bar dragged to 45 %: 11.4 s, verse 4.
        seekTo(reader, 45);
        follow(() -> highlights(reader, "4") && reader.isPlaying());
        assertTrue(position(reader) >= 10442);

        // Audio settings menu, "speed", 1.4: the player plays at 1.4.
        SettingsListFragment speed = openAudioSetting(main, reader, 6000);
        assertFalse(reader.isPlaying());   // paused while the speed is chosen
        speed.openLink("L-" + Arrays.asList(speed.getSetting().optionKeys).indexOf("1.4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.4f, reader.getSearchFilter().player.getPlaybackParameters().speed, 0.001f);
        play(reader);

        // Repeat button: stop at the end of the chapter.
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE, reader.loadRepeatMode());
        seekTo(reader, 96);
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PAUSED);
        assertEquals(1, reader.getCurrentSection().level);
        // Repeat the page: at the end the chapter's audio starts again.
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_PAGE, reader.loadRepeatMode());
        play(reader);
        seekTo(reader, 96);
        runUntil(() -> position(reader) > 20000);
        runUntil(() -> reader.isPlaying() && position(reader) >= 0 && position(reader) < 5000);
        assertEquals(1, reader.getCurrentSection().level);
        // Continue to the next page: chapter 2's audio plays, at the chosen speed, read along.
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, reader.loadRepeatMode());
        seekTo(reader, 96);
        runUntil(() -> reader.getCurrentSection().level == 2 && reader.isPlaying());
        assertEquals("C01-GEN-002.txt", reader.getAppSettings().getSlot(0).item.label);
        assertEquals(1.4f, reader.getSearchFilter().player.getPlaybackParameters().speed, 0.001f);
        // The segment is null for a moment while the next section's first segment is found: not yet.
        follow(() -> reader.currentSegment != null && lastScript(page(reader)).startsWith("(function(){var ids=['" + reader.currentSegment.label() + "'];"));
        // Back 10 s to its verse 1, then previous phrase: chapter 1's last verse (7, from 23.94 s).
        reader.pauseButton.performClick();
        follow(() -> highlights(reader, "1") && reader.isPlaying());
        reader.forwardButton.performClick();
        follow(() -> reader.getCurrentSection().level == 1 && highlights(reader, "7") && reader.isPlaying());
        assertTrue(position(reader) >= 23940);

        // Previous phrase again: verse 6 (20.462 s to 23.94 s). Repeat the selection, chosen while
        // it plays: at its end the audio pauses, and after the wait (2 s) verse 6 plays again.
        reader.forwardButton.performClick();
        follow(() -> highlights(reader, "6") && reader.isPlaying());
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_SELECTION, reader.loadRepeatMode());
        follow(() -> !reader.isPlaying() && reader.getAudioStore().getBoolean("repeat-selection-waiting", false));
        assertEquals(1, reader.getCurrentSection().level);
        runUntil(() -> reader.isPlaying());
        assertTrue(position(reader) >= 20462 && position(reader) < 23940);
        follow(() -> highlights(reader, "6"));
        follow(() -> !reader.isPlaying() && reader.getAudioStore().getBoolean("repeat-selection-waiting", false));
        // Continue, then the selection again while the last verse (7) plays: after the end of the
        // chapter's audio, verse 7 plays again.
        reader.highlighter.performClick();
        follow(() -> highlights(reader, "7") && reader.isPlaying());
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_SELECTION, reader.loadRepeatMode());
        runUntil(() -> !reader.isPlaying() && reader.getAudioStore().getBoolean("repeat-selection-waiting", false));
        runUntil(() -> reader.isPlaying());
        assertTrue(position(reader) >= 23940);
        assertEquals(1, reader.getCurrentSection().level);
        reader.highlighter.performClick();

        // Sleep timer of 1 minute (with the page repeating): when it runs out, the audio pauses.
        reader.highlighter.performClick();
        reader.highlighter.performClick();
        assertEquals(RepeatMode.REPEAT_PAGE, reader.loadRepeatMode());
        SettingsListFragment timer = openAudioSetting(main, reader, 6001);
        timer.openLink("L-" + Arrays.asList(timer.getSetting().optionKeys).indexOf("1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:00", main.formatAudioTimer());
        play(reader);
        // Back to 10 % (2.5 s), far from the chapter's end, which the page repeat would restart at 0.
        seekTo(reader, 10);
        runUntil(() -> reader.isPlaying() && position(reader) < 5000);
        // The wall clock (not the looper's) counts the minute: 59.5 s of it pass.
        SharedPreferences prefs = ((AppStorage) main.getPreferences()).preferences;
        prefs.edit().putLong("audio-timer-end-time", System.currentTimeMillis() + 500).apply();
        runUntil(() -> prefs.getInt("audio-timer-minutes", -1) == 0);
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PAUSED);
        assertEquals(0L, main.getAudioTimerRemaining());
        follow(() -> position(reader) != 0);
        assertTrue(!reader.isPlaying());

        // The media notification's play and pause buttons.
        main.sendBroadcast(new Intent("androidx.media3.ui.notification.play").setPackage(main.getPackageName()));
        runUntil(() -> reader.isPlaying());
        main.sendBroadcast(new Intent("androidx.media3.ui.notification.pause").setPackage(main.getPackageName()));
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PAUSED && !reader.isPlaying());
    }

    /** The audio settings button, then the item of that id in its menu: the list of choices it opens. */
    static SettingsListFragment openAudioSetting(AppMainActivity main, AudioPlayerFragment reader, int item) {
        reader.repeatButton.performClick();
        main.getTextConfigHelper().popupWindow.getContentView().findViewWithTag(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsListFragment) main.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
    }

    /** Drags the seek bar to that percentage, as its touch listener reports it. */
    static void seekTo(AudioPlayerFragment reader, int percent) {
        reader.seekBar.seekListener.onProgressChanged(reader.seekBar, reader.seekBar.getMax() * percent / 100);
    }

    static void play(AudioPlayerFragment reader) throws InterruptedException {
        if (!reader.isPlaying()) {
            reader.audioButtonController.performClick();
            runUntil(() -> reader.isPlaying());
        }
    }

    static long position(AudioPlayerFragment reader) {
        return reader.getSearchFilter() != null ? reader.getSearchFilter().getPosition() : -1;
    }

    static ShadowWebView page(AudioPlayerFragment reader) {
        return shadowOf(reader.getPrimaryPlayer().webView);
    }

    /** The last script sent to the chapter's page highlights the verse (a colour, not its removal). */
    static boolean highlights(AudioPlayerFragment reader, String verse) {
        String script = lastScript(page(reader));
        return script.startsWith("(function(){var ids=['" + verse + "'];") && !script.contains("backgroundColor=''");
    }
}
