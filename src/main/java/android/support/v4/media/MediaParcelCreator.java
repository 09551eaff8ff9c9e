/*
 * Rebuilds media compat objects from a Parcel, with the kind fixed at construction choosing which:
 * 0 media items, 1 descriptions, 2 metadata, 3 ratings, and anything else result receivers.
 * createFromParcel and newArray switch on the same kind, so a creator made for one type also
 * yields arrays of that type. Kind 1 reads a framework MediaDescription and converts it, moving
 * the media URI out of the extras.
 */
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class MediaParcelCreator implements Parcelable.Creator {
    public final int a;

    public MediaParcelCreator(int i) {
        this.a = i;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch(this.a) {
            case 0:
                return new MediaBrowserCompat.MediaItem(in);
            case 1: {
                Object fromParcel = MediaDescription.CREATOR.createFromParcel(in);
                // A null result from the framework creator is returned as null rather than
                // converted.
                if (fromParcel == null) {
                    return null;
                }
                MediaDescription description = (MediaDescription) fromParcel;
                String idText = description.getMediaId();
                CharSequence firstText = description.getTitle();
                CharSequence secondText = description.getSubtitle();
                CharSequence thirdText = description.getDescription();
                Bitmap bitmap = description.getIconBitmap();
                Uri imageUri = description.getIconUri();
                Bundle extras = description.getExtras();
                if (extras != null) {
                    extras = android.support.v4.media.session.MediaSessionCompat.unparcelWithClassLoader(extras);
                }
                Uri mediaUri;
                if (extras != null) {
                    // Example: extras holding only this URI and the null marker have size 2 and
                    // become null below, while extras with a third key keep that key and lose only
                    // these two.
                    mediaUri = (Uri) extras.getParcelable("android.support.v4.media.description.MEDIA_URI");
                } else {
                    mediaUri = null;
                }
                if (mediaUri != null) {
                    // Extras that only carried the media URI and the null marker are dropped entirely.
                    if (extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                            && extras.size() == 2) {
                        extras = null;
                    } else {
                        extras.remove("android.support.v4.media.description.MEDIA_URI");
                        extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                    }
                }
                // A URI found in extras takes precedence. The framework's own media URI is read
                // only from API 23, because MediaDescriptionApi23.a calls a method that exists only there.
                if (mediaUri == null && Build.VERSION.SDK_INT >= 23) {
                    mediaUri = MediaDescriptionApi23.a(description);
                }
                MediaDescriptionCompat compat = new MediaDescriptionCompat(idText, firstText, secondText, thirdText,
                        bitmap, imageUri, extras, mediaUri);
                return compat;
            }
            case 2:
                return new MediaMetadataCompat(in);
            case 3:
                // A rating is read as its int style followed by its float value, so the writer
                // must put them in that order.
                return new RatingCompat(in.readInt(), in.readFloat());
            // Every kind other than 0 to 3 falls back to ResultReceiver, negative values included.
            default:
                return android.support.v4.os.ResultReceiver.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public Object[] newArray(int size) {
        // Array types mirror createFromParcel case by case, so each kind's array holds what its
        // createFromParcel returns.
        switch(this.a) {
            case 0:
                return new MediaBrowserCompat.MediaItem[size];
            case 1:
                return new MediaDescriptionCompat[size];
            case 2:
                return new MediaMetadataCompat[size];
            case 3:
                return new RatingCompat[size];
            default:
                return new android.support.v4.os.ResultReceiver[size];
        }
    }
}
