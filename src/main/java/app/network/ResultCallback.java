/*
 * Callback that receives the single boolean outcome of an internet check.
 */
package app.network;

public interface ResultCallback {
    void onResult(boolean hasInternet);
}
