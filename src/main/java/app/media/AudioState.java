package app.media;

/**
 * The state of the audio player. Callers switch on the ordinal, so the order stays as written:
 * OFF 0, PLAYING 1, PAUSED 2, PREPARING 3, NO_AUDIO 4.
 */
public enum AudioState {
    OFF,
    PLAYING,
    PAUSED,
    PREPARING,
    NO_AUDIO
}
