/*
 * Adapts the OpenAI-style manager to the Gloo API. It sends every call through the Gloo service
 * built from the provider, and builds GlooChatRequest bodies. The completion methods cast their
 * request to GlooChatRequest, so requests must come from createChatRequest. Model listing runs
 * asynchronously and reports through one of three listener callbacks.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GlooManager extends OpenAIManager {
    /**
     * Relative path handed to the service for both the blocking and the streaming completion
     * calls.
     */
    public static final String GLOO_AI_COMPLETIONS_V2 = "ai/v2/chat/completions";
    public static final String GLOO_AI_GROUNDED_COMPLETIONS = "ai/v2/chat/completions/grounded";

    public GlooManager(AIProvider provider) {
        super(provider);
    }

    private GlooService getGlooService() {
        return GlooApiClient.getGlooService(getProvider());
    }

    @Override
    public AIChatRequest createChatRequest(Messages messages, float temperature, boolean showSummary) {
        return new GlooChatRequest(getProvider(), messages, temperature, showSummary);
    }

    @Override
    public Call<AuthTokenResponse> getAuthToken(String clientCredentials) {
        // Requests a token with the OAuth2 client credentials grant and the api/access scope,
        // passing clientCredentials to the service unchanged.
        return getGlooService().getAuthToken(clientCredentials, "client_credentials", "api/access");
    }

    @Override
    public Call<OpenAIChatResponse> getChatCompletion(AIChatRequest chatRequest) {
        // Throws ClassCastException if the request is some other AIChatRequest subclass that
        // createChatRequest did not build.
        return getGlooService().getChatCompletion(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest) chatRequest);
    }

    @Override
    public Call<ResponseBody> getChatCompletionStream(AIChatRequest chatRequest) {
        // Uses the same path and cast as the blocking call, but returns the raw ResponseBody so
        // the caller reads the stream itself.
        return getGlooService().getChatCompletionStream(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest) chatRequest);
    }

    public void getModels(final GlooModelsListener listener) {
        Call<GlooModelsResponse> call = getGlooService().getModels();

        // Each call ends in exactly one of onModelsSuccess, onModelsError or onModelsFailure.
        call.enqueue(new Callback<GlooModelsResponse>() {
            @Override
            public void onResponse(Call<GlooModelsResponse> call, Response<GlooModelsResponse> response) {
                // A 2xx status with no parsed body is reported as an error, not as a success.
                if (response.isSuccessful() && response.body() != null) {
                    List<GlooModel> models = response.body().getData();

                    if (models == null) {
                        // A body without a data array yields an empty list, so onModelsSuccess
                        // never receives null.
                        models = new ArrayList<GlooModel>(); // Prevent null reference
                    }

                    listener.onModelsSuccess(models);
                } else {
                    listener.onModelsError(AIManager.getResponseErrorMessage("Models Error", response));
                }
            }

            @Override
            public void onFailure(Call<GlooModelsResponse> call, Throwable t) {
                // Retrofit calls this for transport failures and for exceptions such as an
                // unparseable body, not for HTTP error codes.
                listener.onModelsFailure(AIManager.getFailureMessage(t));
            }
        });
    }
}
