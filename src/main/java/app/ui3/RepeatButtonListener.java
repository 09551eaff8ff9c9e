package app.ui3;

/**
 * Told of RepeatButton's mode changes; ClickHandler casts it to the audio player's listener.
 */
public interface RepeatButtonListener {
}
