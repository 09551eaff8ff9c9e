package org.renvaren.app.lib.common.ai.anthropic;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/** Anthropic's messages call, relative to a base URL ending in "v1/". */
public interface AnthropicService {
    @Streaming
    @POST("messages")
    Call<ResponseBody> createMessageStream(@HeaderMap Map<String, String> headers, @Body AnthropicChatRequest request);
}
