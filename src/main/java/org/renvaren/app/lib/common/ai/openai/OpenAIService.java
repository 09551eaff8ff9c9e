/*
 * Declares two Retrofit POSTs to the same chat completions path. The first returns a whole
 * response converted to OpenAIChatResponse. The second returns the raw streamed body for the
 * caller to read. Headers are supplied per call through the map.
 */
package org.renvaren.app.lib.common.ai.openai;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/** OpenAI's chat completions, relative to a base URL ending in "v1/". */
public interface OpenAIService {
    /**
     * The body is converted into OpenAIChatResponse by whatever converter the Retrofit instance
     * was built with.
     */
    @POST("chat/completions")
    Call<OpenAIChatResponse> getChatCompletion(@HeaderMap Map<String, String> headers, @Body OpenAIChatRequest request);

    @Streaming
    @POST("chat/completions")
    Call<ResponseBody> getChatCompletionStream(@HeaderMap Map<String, String> headers, @Body OpenAIChatRequest request);
}
