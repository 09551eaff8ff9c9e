package app.ui5;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.media.AudioCompletionListener;
import app.media.AudioEngine;
import app.reader.AudioPlayerFragment;

/**
 * A main-thread handler that also serves as an audio engine's completion listener. Kind 0 is the
 * audio player's UI handler (built with the fragment and a looper); kind 1 is the listener of a
 * one-off engine (a contents page's audio item), which releases that engine when it finishes.
 */
public final class OnScreenTapListener extends Handler implements AudioCompletionListener {
    public final int kind;
    public final Object target;

    public OnScreenTapListener(Object fragment, Looper looper) {
        super(looper);
        this.kind = 0;
        this.target = fragment;
    }

    public OnScreenTapListener(int kind, Object target) {
        super(Looper.getMainLooper());
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0: the ticks of the audio player's loop (z_2 kind 5). Message 0 moves the read-along
     * highlight to the playing position, message 2 moves the seek bar and time labels.
     */
    @Override
    public void handleMessage(Message msg) {
        if (kind != 0 || !((AudioPlayerFragment) target).isAdded()) {
            return;
        }
        switch (msg.what) {
            case 0:
                ((AudioPlayerFragment) target).followPlaybackPosition();
                break;
            case 2:
                ((AudioPlayerFragment) target).updateProgress();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(AudioEngine engine) {
        switch (kind) {
            case 1:
                // The engine was made for this one item, so it is released once played through.
                ((AudioEngine) target).release();
                break;
            default:
                break;
        }
    }
}
