package app.media;

/**
 * Told once an AudioEngine's player has prepared its media and is ready to play.
 */
public interface AudioPreparedListener {
    void onPrepared(AudioEngine engine);
}
