package app.ui5;

/**
 * Told once a step (such as handling a deep link) is done, so the caller goes on.
 */
public interface DoneCallback {

    void finish();
}
