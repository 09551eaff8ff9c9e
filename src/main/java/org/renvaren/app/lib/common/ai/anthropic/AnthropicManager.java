/*
 * Sends chat requests to Anthropic's messages endpoint and reads its streamed replies.
 * createChatRequest builds an AnthropicChatRequest from the caller's messages, and
 * getChatCompletionStream posts it with the headers from getAuthHeaders. getStreamText turns each
 * streamed event's data into text, the DONE marker, or null for events to skip.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;

import retrofit2.Call;

/**
 * Chat through Anthropic's messages service: the key goes in x-api-key with the API version, and
 * the streamed events carry the text in content_block_delta's delta.text; message_stop ends the
 * reply.
 */
public class AnthropicManager extends AIManager {
    public static final String API_VERSION = "2023-06-01";

    public AnthropicManager(AIProvider provider) {
        super(provider);
    }

    /**
     * A new Retrofit service is built on each call, so a changed base URL or system property takes
     * effect on the next request.
     */
    private AnthropicService getService() {
        return createRetrofit(getProvider().getBaseUrl()).create(AnthropicService.class);
    }

    @Override
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (getProvider().hasApiKey()) {
            headers.put("x-api-key", getProvider().getApiKey());
        }
        // The version header is sent even without a key, since this API expects it on every
        // request.
        headers.put("anthropic-version", API_VERSION);
        return headers;
    }

    @Override
    public AIChatRequest createChatRequest(Messages messages, float temperature, boolean showSummary) {
        // The showSummary flag becomes the request's stream flag.
        return new AnthropicChatRequest(getProvider(), messages, temperature, showSummary);
    }

    @Override
    public Call<ResponseBody> getChatCompletionStream(AIChatRequest chatRequest) {
        // The cast needs a request built by createChatRequest; any other AIChatRequest throws
        // ClassCastException.
        return getService().createMessageStream(getAuthHeaders(), (AnthropicChatRequest) chatRequest);
    }

    @Override
    protected String getStreamText(String data) {
        try {
            JsonObject event = JsonParser.parseString(data).getAsJsonObject();
            String type = event.has("type") ? event.get("type").getAsString() : "";
            // For example, a content_block_delta event whose delta text is "Hi" gives "Hi"; other
            // types such as message_start give null.
            if (type.equals("content_block_delta")) {
                JsonObject delta = event.getAsJsonObject("delta");
                return delta != null && delta.has("text") ? delta.get("text").getAsString() : null;
            }
            return type.equals("message_stop") ? DONE : null;
        } catch (RuntimeException e) {
            // An event that is not the JSON expected carries no text.
            return null;
        }
    }
}
