package app.ui3;

/**
 * The host activity that opens links from the about page (AboutFragment checks it at attach time).
 */
public interface LinkListener {
}
