package app.ui5;

import android.os.Handler;
import android.os.Looper;

import app.media.AudioCompletionListener;
import app.media.AudioEngine;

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
