package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import app.media.AudioState;
import app.reader.AudioPlayerFragment;
import app.reader.ContentsFragment;
import app.ui.WebActionHandler;

/**
 * A chapter opened from the contents page plays its audio: the toolbar's audio button, play
 * and pause; while it plays, the verse being read is highlighted in the chapter's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioReadAlongTest {

    /** The host has no audio decoders; one that passes the bytes through stands in for mp3. */
    @Before
    public void addDecoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** Also ends the app's media session: another test's start in this JVM builds a new one. */
    @After
    public void removeDecoder() {
        app.media.PlaybackHolder holder = ((AppApplication) org.robolectric.RuntimeEnvironment.getApplication()).sessionStore;
        if (holder != null && holder.mediaSession != null) {
            holder.mediaSession.release();
        }
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** Runs the main looper in steps of 10 ms of its clock (the player's messages are timed) until the condition holds. */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the main looper in step with the wall clock (10 ms of each) until the condition holds:
     * the player's tick loop sleeps in real time, so the highlight can't be awaited faster.
     */
    static void follow(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The user taps "Genesis" on the contents page, then the toolbar's audio button. */
    static AudioPlayerFragment openGenesisAudio(AppMainActivity main) throws InterruptedException {
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
        ((WebActionHandler) contents.webView.listener).runAction("I-2");
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayerFragment reader = main.getBookViewer();
        main.onOptionsItemSelected(new RoboMenuItem(2131362242));
        // The chapter's audio (with its timing file) is prepared and the player waits, paused.
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PAUSED);
        return reader;
    }

    @Test
    public void playsAChaptersAudioAndHighlightsTheVerseBeingRead() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        AudioPlayerFragment reader = openGenesisAudio(main);
        assertEquals("C01-GEN-001.txt", reader.getAppSettings().getSlot(0).item.label);

        reader.audioButtonController.performClick();   // play
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PLAYING);
        assertEquals(AudioState.PLAYING, reader.getAppSettings().getState());
        // While it plays, the verse being read is highlighted in the chapter's page, and the
        // highlight moves on at each verse boundary of C01-GEN-001.txt (verse 2 from 3.098 s).
        ShadowWebView page = shadowOf(reader.getPrimaryPlayer().webView);
        follow(() -> lastScript(page).startsWith("(function(){var ids=['1'];"));
        assertTrue(reader.getSearchFilter().getPosition() < 3098);
        assertFalse(lastScript(page).contains("backgroundColor=''"));
        follow(() -> lastScript(page).startsWith("(function(){var ids=['2'];"));
        assertTrue(reader.getSearchFilter().getPosition() >= 3098);
        assertFalse(lastScript(page).contains("backgroundColor=''"));

        reader.audioButtonController.performClick();   // pause
        runUntil(() -> reader.audioButtonController.getAudioState() == AudioState.PAUSED);
        assertEquals(AudioState.PAUSED, reader.getAppSettings().getState());
    }

    /** The highlight script last sent to the chapter's page: the ids it colours start with the verse. */
    static String lastScript(ShadowWebView page) {
        String script = page.getLastEvaluatedJavascript();
        return script == null ? "" : script;
    }
}
