package app.media;

/**
 * Told when an AudioEngine's playing state changes (started, paused, ended).
 */
public interface AudioEventListener {
    void onAudioEvent(AudioEngine engine);
}
