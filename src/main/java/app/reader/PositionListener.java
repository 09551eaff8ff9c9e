package app.reader;

import android.os.Handler;
import android.os.Looper;

import app.media.AudioEngine;
import app.media.AudioEventListener;

/**
 * Follows an engine that plays a bundled silent sound in place of a section without audio: while
 * it plays, the reader's progress is updated every 100 ms, and once the position reaches the
 * section's duration (or the sound has ended before it) the engine is released and playback moves
 * on as if the section's audio had ended (advancePlayback).
 */
public final class PositionListener implements AudioEventListener, Runnable {
    public final AudioPlayerFragment fragment;
    public final long duration;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AudioEngine engine;
    public boolean finished = false;

    public PositionListener(AudioPlayerFragment fragment, long duration) {
        this.fragment = fragment;
        this.duration = duration;
    }

    @Override
    public void onAudioEvent(AudioEngine engine) {
        this.engine = engine;
        handler.removeCallbacks(this);
        if (finished) {
            return;
        }
        if (engine.isPlaying()) {
            handler.postDelayed(this, 100L);
        } else if (engine.prepared && engine.getDuration() > 0 && engine.getPosition() >= engine.getDuration()) {
            // The sound is shorter than the section: its end counts as the section's end.
            finish();
        }
    }

    @Override
    public void run() {
        AudioEngine engine = this.engine;
        if (engine == null || finished || !engine.isPlaying()) {
            return;
        }
        if (engine.getPosition() >= duration) {
            finish();
            return;
        }
        if (fragment.isAdded()) {
            fragment.updateProgress();
        }
        handler.postDelayed(this, 100L);
    }

    public final void finish() {
        finished = true;
        handler.removeCallbacks(this);
        AudioEngine engine = this.engine;
        if (engine != null) {
            engine.positionListener = null;
            engine.release();
        }
        if (fragment.isAdded()) {
            fragment.advancePlayback();
        }
    }
}
