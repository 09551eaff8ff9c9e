/*
 * Reports a load's failure, success or percentage progress to a listener.
 */
package app.media;

public interface LoadCallback {
    void onFailure();

    void onProgress(int progressPercent);

    void onSuccess();
}
