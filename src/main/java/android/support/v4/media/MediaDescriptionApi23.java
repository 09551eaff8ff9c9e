/*
 * Wraps MediaDescription's media-URI accessors, which exist only from API 23, so callers can reach
 * them behind an SDK check: a reads the URI and b sets it on a builder through ApiHelper.
 */
package android.support.v4.media;

import android.media.MediaDescription;
import android.net.Uri;

import androidx.annotation.DoNotInline;
import androidx.annotation.Nullable;

import app.arcade.ApiHelper;

public abstract class MediaDescriptionApi23 {

    @DoNotInline
    @Nullable
    public static Uri a(MediaDescription mediaDescription) {
        return mediaDescription.getMediaUri();
    }

    @DoNotInline
    public static void b(MediaDescription.Builder builder, @Nullable Uri mediaUri) {
        ApiHelper.setMediaUri(builder, mediaUri);
    }
}
