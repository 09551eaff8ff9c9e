package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;

import app.media2.PlayerPool;
import app.media2.PlayerSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;


/**
 * J21: a chapter's audio plays through AudioEngine, and the player pool reports the state
 * (OFF, PAUSED, PLAYING) that the reader's audio buttons switch on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AudioEngineTest {

    /** The host has no audio decoders; one that passes the bytes through stands in for mp3. */
    @Before
    public void addDecoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
                .setName("test.mp3.decoder")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addDecoder("test.mp3.decoder",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    @After
    public void removeDecoder() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** Runs the main looper in small steps until the condition holds (at most ten seconds). */
    private static boolean runUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void playsChapterAudioAndReportsState() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerPool pool = new PlayerPool();
        PlayerSlot slot = pool.addSlot();
        assertEquals(AudioState.OFF, pool.getState());

        AudioEngine engine = new AudioEngine(context);
        slot.player = engine;
        final AudioEngine[] prepared = new AudioEngine[1];
        engine.setPreparedListener(e -> prepared[0] = e);
        assertTrue(engine.load(context.getAssets(), "audio/C01-GEN-001.mp3"));
        assertFalse(engine.load(context.getAssets(), "audio/no-such-file.mp3"));
        assertTrue(engine.isReady());
        engine.prepare();

        assertTrue("prepared", runUntil(() -> engine.prepared));
        assertEquals(engine, prepared[0]);
        slot.updateDuration();
        assertTrue("duration " + slot.duration, slot.duration > 20_000L);
        assertEquals(AudioState.PAUSED, pool.getState());
        assertEquals(0L, engine.getPosition());

        engine.play();
        assertTrue("playing", runUntil(engine::isPlaying));
        assertEquals(AudioState.PLAYING, pool.getState());
        assertTrue("position advances", runUntil(() -> engine.getPosition() > 300L));

        engine.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioState.PAUSED, pool.getState());
        // The player's own thread takes the pause a moment later; from then on the position stays.
        long[] last = {-1L};
        assertTrue("stops", runUntil(() -> last[0] == (last[0] = engine.getPosition())));
        long pausedAt = engine.getPosition();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(pausedAt, engine.getPosition());

        engine.seekTo(10_000L);
        ShadowLooper.idleMainLooper();
        assertEquals(10_000L, engine.getPosition());

        engine.release();
        assertEquals(0L, engine.getPosition());
        slot.player = null;
        assertEquals(AudioState.OFF, pool.getState());
    }

    @Test
    public void completionIsReportedAtTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        AudioEngine engine = new AudioEngine(context);
        final int[] completions = new int[1];
        engine.setCompletionListener(e -> completions[0]++);
        assertTrue(engine.load(context.getAssets(), "audio/C01-GEN-001.mp3"));
        engine.prepare();
        assertTrue(runUntil(() -> engine.prepared));
        engine.seekTo(engine.getDuration() - 200L);
        engine.play();
        assertTrue("completed", runUntil(() -> completions[0] == 1));
        assertFalse(engine.isPlaying());
        engine.release();
    }
}
