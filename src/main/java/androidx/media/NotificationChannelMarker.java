package androidx.media;

/**
 * Marker call placed before each notification channel is built on API 26 and later; it has no
 * effect of its own.
 */
public final class NotificationChannelMarker {
    private NotificationChannelMarker() {
    }

    public static void r() {
    }
}
