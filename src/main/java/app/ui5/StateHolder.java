package app.ui5;

/**
 * The reader activity as the receiver of taps on full-screen content (images, the PDF viewer):
 * a double tap toggles full screen and a single tap shows or hides the control bars.
 * Implementers are BaseReaderActivity2, which callers cast to.
 */
public interface StateHolder {
}
