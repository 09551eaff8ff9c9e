package app.media;

/**
 * Handed an audio engine to act on.
 */
public interface EngineHandler {
    void handle(AudioEngine engine);
}
