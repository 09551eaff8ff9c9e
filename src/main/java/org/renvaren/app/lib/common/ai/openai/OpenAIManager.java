package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.gloo.AuthTokenResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatTypeResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Chat through an OpenAI-style chat completions service: the provider's API key as a bearer
 * token, or, when the provider has client credentials, a token fetched with them (getAuthToken)
 * and kept until it expires. Streamed chunks carry the text in choices[0].delta.content; typed
 * events (response.output_text.delta) carry it in delta.
 */
public class OpenAIManager extends AIManager {
    private static final Gson GSON = new Gson();
    private long mTokenExpiry;

    public OpenAIManager(AIProvider provider) {
        super(provider);
    }

    private OpenAIService getService() {
        return createRetrofit(getProvider().getBaseUrl()).create(OpenAIService.class);
    }

    @Override
    public AIChatRequest createChatRequest(Messages messages, float temperature, boolean showSummary) {
        return new OpenAIChatRequest(getProvider(), messages, temperature, showSummary, getUser());
    }

    /** OpenAI takes its key as it is: no token to fetch. */
    public Call<AuthTokenResponse> getAuthToken(String clientCredentials) {
        return null;
    }

    public Call<OpenAIChatResponse> getChatCompletion(AIChatRequest chatRequest) {
        return getService().getChatCompletion(getAuthHeaders(), (OpenAIChatRequest) chatRequest);
    }

    @Override
    public Call<ResponseBody> getChatCompletionStream(AIChatRequest chatRequest) {
        return getService().getChatCompletionStream(getAuthHeaders(), (OpenAIChatRequest) chatRequest);
    }

    @Override
    protected String prepareRequest() throws IOException {
        AIProvider provider = getProvider();
        if (!provider.hasClientCredentials() || (provider.hasApiKey() && System.currentTimeMillis() < mTokenExpiry)) {
            return null;
        }
        Call<AuthTokenResponse> call = getAuthToken(provider.getClientCredentials());
        if (call == null) {
            return null;
        }
        Response<AuthTokenResponse> response = call.execute();
        AuthTokenResponse token = response.body();
        if (!response.isSuccessful() || token == null || !token.hasAccessToken()) {
            return getResponseErrorMessage("Token Error", response);
        }
        provider.setApiKey(token.getAccessToken());
        // The token is renewed a minute before it runs out.
        mTokenExpiry = System.currentTimeMillis() + Math.max(0, token.getExpiresIn() - 60) * 1000L;
        return null;
    }

    @Override
    protected String getStreamText(String data) {
        try {
            JsonObject event = JsonParser.parseString(data).getAsJsonObject();
            if (event.has("type")) {
                String type = event.get("type").getAsString();
                if ("response.output_text.delta".equals(type)) {
                    return GSON.fromJson(event, OpenAIChatTypeResponse.class).getDelta();
                }
                return "response.completed".equals(type) ? DONE : null;
            }
            return GSON.fromJson(event, OpenAIChatResponse.class).getText();
        } catch (RuntimeException e) {
            // An event that is not the JSON expected carries no text.
            return null;
        }
    }
}
