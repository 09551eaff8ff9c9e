package app.reader;

/**
 * The host activity that is told of a reader page being destroyed (BaseReaderFragment).
 */
public interface FragmentDestroyedListener {
}
