package app.media;

import retrofit2.Retrofit;

/**
 * Holds the Retrofit instance shared by all media file downloads; it is built on first use.
 */
public final class MediaClient {
    public static Retrofit retrofit;
}
