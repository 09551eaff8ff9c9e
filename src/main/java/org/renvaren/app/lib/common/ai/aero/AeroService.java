/*
 * Declares the Retrofit calls for the alignment service, built by AeroApiClient on the provider's
 * base URL. getToken posts the username and password as a form. The other calls take headers built
 * by the caller. forceAlignment uploads the file together with extra form parts and returns a
 * task, whose id getAlignmentStatus then looks up.
 */
package org.renvaren.app.lib.common.ai.aero;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/** The Aero alignment service: token, languages, forced-alignment task and its status. */
public interface AeroService {
    @FormUrlEncoded
    @POST("token")
    Call<AeroTokenResponse> getToken(@Field("username") String username, @Field("password") String password);

    @GET("languages")
    Call<List<AeroLanguage>> getLanguages(@HeaderMap Map<String, String> headers);

    @Multipart
    @POST("forced-alignment")
    Call<AeroTaskResponse> forceAlignment(@HeaderMap Map<String, String> headers, @PartMap Map<String, RequestBody> parts, @Part MultipartBody.Part file);

    @GET("tasks/{task_id}")
    Call<AeroAlignmentResponse> getAlignmentStatus(@HeaderMap Map<String, String> headers, @Path("task_id") String taskId);
}
