package app.request;

/**
 * Listener added to a request handle for its loaded resource.
 */
public interface ResourceListener {
}
