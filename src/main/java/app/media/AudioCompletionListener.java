package app.media;

/**
 * Told when an AudioEngine's player reaches the end of its media.
 */
public interface AudioCompletionListener {
    void onCompletion(AudioEngine engine);
}
