package core;

/**
 * Base of the components built on it.
 */
public abstract class ImageUrlCallback {
}
