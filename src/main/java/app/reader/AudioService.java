package app.reader;

import app.ui5.CompletionListener;

/**
 * Told when the section's aux-timing audio (the audio a page starts with) has been handled, after
 * every track of the section was prepared; when the section was started with play (expandRange,
 * the auto-play flag of PassageLoader), playback of the current track then begins.
 */
public final class AudioService implements CompletionListener {
    public AudioPlayerFragment fragment;
    public boolean expandRange;

    @Override
    public void onComplete() {
        if (fragment != null && expandRange) {
            fragment.refreshPlayerState();
        } else if (fragment != null && fragment.getAppSettings() != null) {
            // Prepared without play: the buttons leave PREPARING for the player's state.
            fragment.updateAudioButtons(fragment.getAppSettings().getState());
        }
    }
}
