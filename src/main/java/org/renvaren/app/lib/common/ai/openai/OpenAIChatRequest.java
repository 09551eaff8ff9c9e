package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;

/**
 * Request body for OpenAI chat completions: the model, temperature, token limit and user beside
 * the messages and stream flag.
 */
public class OpenAIChatRequest extends AIChatRequest {
    @SerializedName("model")
    private final String mModel;
    @SerializedName("temperature")
    private final Float mTemperature;
    @SerializedName("max_tokens")
    private final Integer mMaxTokens;
    @SerializedName("user")
    private final String mUser;

    public OpenAIChatRequest(AIProvider provider, Messages messages, float temperature, boolean stream, String user) {
        super(messages, stream);
        mModel = provider.getModel();
        mTemperature = temperature;
        mMaxTokens = provider.getMaxTokens();
        mUser = user;
    }
}
