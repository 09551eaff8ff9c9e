package writer;

/**
 * The listener a ResourceTask of mode 11 holds in payload. Nothing in the app builds that mode or
 * calls the listener, so it has no members yet.
 */
public interface BookListCallback {
}
