package app.ui;

/**
 * Marks a host of GameFragment; the fragment keeps it while attached.
 */
public interface GameListener {
    void onKeyTyped(char key);
}
