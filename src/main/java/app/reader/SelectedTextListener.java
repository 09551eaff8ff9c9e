package app.reader;

/**
 * The host activity that is told of selected text (the audio player and the text-on-image page check it at attach time).
 */
public interface SelectedTextListener {
}
