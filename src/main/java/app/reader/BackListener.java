package app.reader;

/**
 * The host activity of the annotation lists (AnnotationsFragment checks it at attach time).
 */
public interface BackListener {
}
