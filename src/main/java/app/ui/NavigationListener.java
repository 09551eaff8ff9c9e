package app.ui;

/**
 * Implemented by the activity that hosts the navigation fragments; callers cast it to
 * BaseReaderActivity2 for the calls they make.
 */
public interface NavigationListener {
}
