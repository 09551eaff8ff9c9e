package app.util2;

import android.text.Html;
import android.text.Spanned;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Calls into platform APIs newer than the oldest supported version, kept apart so that callers
 * reach them only behind their version checks.
 */
public final class ResizeHandler {
    private ResizeHandler() {
    }

    /** Html.fromHtml with the legacy mode (Android N and later). */
    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Comparator.comparing over the key the function extracts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparator comparingBy(Function keyExtractor) {
        return Comparator.comparing(keyExtractor);
    }
}
