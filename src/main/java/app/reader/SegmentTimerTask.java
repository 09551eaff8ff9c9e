package app.reader;

import java.util.Timer;
import java.util.TimerTask;

import app.media.AudioEngine;
import app.media2.PlayerPool;

/**
 * Fades out the audio that keeps playing after the last chapter of the book has finished (the
 * pool's current player): each tick lowers the pool volume by one; at zero the timer stops, the
 * player is stopped, the volume restored and playback moves on (advancePlayback). The player is
 * only touched on the main thread.
 */
public final class SegmentTimerTask extends TimerTask {
    public final AudioPlayerFragment fragment;
    public final Timer timer;

    public SegmentTimerTask(AudioPlayerFragment fragment, Timer timer) {
        this.fragment = fragment;
        this.timer = timer;
    }

    @Override
    public void run() {
        fragment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                step();
            }
        });
    }

    public final void step() {
        PlayerPool pool = fragment.getAppSettings();
        AudioEngine player = pool != null ? pool.currentPlayer : null;
        if (player == null) {
            timer.cancel();
            return;
        }
        pool.volume--;
        if (pool.volume > 0) {
            player.setVolume(pool.volume);
            return;
        }
        timer.cancel();
        pool.stopCurrent();
        pool.volume = 100;
        fragment.advancePlayback();
    }
}
