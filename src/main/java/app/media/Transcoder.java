package app.media;

/**
 * Takes an audio engine whose play position has moved.
 */
public interface Transcoder {
    void accept(AudioEngine engine);
}
