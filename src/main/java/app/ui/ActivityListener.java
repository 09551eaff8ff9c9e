package app.ui;

/**
 * Implemented by the activity that hosts PinFragment; the fragment casts it to BaseActivity.
 */
public interface ActivityListener {
}
