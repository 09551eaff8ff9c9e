package app.ui3;

/**
 * The host activity of the chapter pages' menu pane (ChapterFragment holds it; QuizTimerTask casts it
 * back to the activity).
 */
public interface MenuPaneListener {
}
