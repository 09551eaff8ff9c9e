package app.network2;

/**
 * Outcome of a platform request: onFailure when no answer came, onResponseError for an error
 * answer, onResponseSuccess with the answer's text.
 */
public interface ResponseCallback {
    void onFailure(String message);

    void onResponseError(String message);

    void onResponseSuccess(String message);
}
