package app.media;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Fetches a media file from its full URL; the body is streamed to the file, not held in memory.
 */
public interface MediaService {
    @Streaming
    @GET
    Call<ResponseBody> resolve(@Url String url);
}
