package app.video;

/**
 * A width and height in pixels; zero or less means not given.
 */
public final class Dimensions {
    public int width;
    public int height;
}
