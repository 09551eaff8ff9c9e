/*
 * Receives render results from JavaScript in a WebView and passes them to the ReaderCallbacks held
 * in the host's context. onRenderResult turns URL-encoded JSON with requestId, textHeight and a
 * base64 image, optionally as a data URL, into a Bitmap for onImageLoaded. Anything that cannot
 * become a bitmap goes to onDialogResult with the request id, or -1 when the id is unknown.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class RenderBridge {
    public final MediaQuizManager host;

    @JavascriptInterface
    public void onRenderResult(String jsonResult) {
        ReaderCallbacks callbacks = (ReaderCallbacks) host.context;
        // With no callbacks, the result is dropped without notice.
        if (callbacks == null) return;

        try {
            String decoded = Uri.decode(jsonResult);
            JSONObject json = new JSONObject(decoded);

            // Missing fields fall back to -1, 0 and an empty image. Empty data decodes to no
            // bytes, so no bitmap is made and onDialogResult gets the id.
            int requestId = json.optInt("requestId", -1);
            int height = json.optInt("textHeight", 0);
            String dataUrl = json.optString("imageData", "");

            // Strip a data URL prefix up to the first comma
            int commaIdx = dataUrl.indexOf(',');
            String base64 = commaIdx >= 0 ? dataUrl.substring(commaIdx + 1) : dataUrl;

            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bitmap != null) {
                callbacks.onImageLoaded(bitmap, requestId, height);
            } else {
                callbacks.onDialogResult(requestId);
            }
        } catch (JSONException | IllegalArgumentException e) {
            callbacks.onDialogResult(-1);
        }
    }

    @JavascriptInterface
    public void onRenderError(String requestId) {
        ReaderCallbacks callbacks = (ReaderCallbacks) host.context;
        if (callbacks == null) return;
        int id;
        try {
            id = Integer.parseInt(requestId);
        } catch (NumberFormatException e) {
            id = -1;
        }
        callbacks.onDialogResult(id);
    }

    public RenderBridge(MediaQuizManager mediaQuizManager) {
        this.host = mediaQuizManager;
    }
}
