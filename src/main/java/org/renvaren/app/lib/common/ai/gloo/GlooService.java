/*
 * Retrofit calls for the service, built by GlooApiClient on the provider's base URL. getAuthToken
 * posts an OAuth client-credentials form with a Basic header such as
 * AIProvider.getClientCredentials makes. The chat calls take a full path through @Url, so one
 * interface serves any completions route, and their plain reply reuses OpenAIChatResponse.
 * getModels sends no headers.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/** Gloo's token, chat completion (path given by the caller) and model list calls. */
public interface GlooService {
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthTokenResponse> getAuthToken(@Header("Authorization") String clientCredentials, @Field("grant_type") String grantType, @Field("scope") String scope);

    @POST
    Call<OpenAIChatResponse> getChatCompletion(@Url String path, @HeaderMap Map<String, String> headers, @Body GlooChatRequest request);

    @Streaming
    @POST
    Call<ResponseBody> getChatCompletionStream(@Url String path, @HeaderMap Map<String, String> headers, @Body GlooChatRequest request);

    @GET("ai/v1/models")
    Call<GlooModelsResponse> getModels();
}
