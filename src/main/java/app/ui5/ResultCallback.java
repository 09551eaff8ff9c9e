/*
 * Callback that receives a result as a pair of key and value strings.
 */
package app.ui5;

public interface ResultCallback {

    void onResult(String key, String value);
}
