package app.ui5;

/**
 * Implemented by the audio player fragment; callers cast to AudioPlayerFragment for its methods.
 */
public interface PlaybackListener {
}
