package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;

/**
 * Request body for Anthropic's messages call: system messages go into "system", the others into
 * "messages"; max_tokens is required there, so 1024 stands when the provider sets none.
 */
public class AnthropicChatRequest extends AIChatRequest {
    private static final int DEFAULT_MAX_TOKENS = 1024;

    @SerializedName("model")
    private final String mModel;
    @SerializedName("system")
    private final String mSystem;
    @SerializedName("max_tokens")
    private final int mMaxTokens;
    @SerializedName("temperature")
    private final Float mTemperature;

    public AnthropicChatRequest(AIProvider provider, Messages messages, float temperature, boolean stream) {
        super(withoutSystem(messages), stream);
        mModel = provider.getModel();
        mSystem = systemOf(messages);
        mMaxTokens = provider.getMaxTokens() != null ? provider.getMaxTokens() : DEFAULT_MAX_TOKENS;
        mTemperature = temperature;
    }

    private static Messages withoutSystem(Messages messages) {
        Messages result = new Messages();
        for (Messages.Message m : messages) {
            if (!"system".equals(m.role)) {
                result.add(m);
            }
        }
        return result;
    }

    /** The system messages joined by a blank line; null when there are none. */
    private static String systemOf(Messages messages) {
        StringBuilder sb = new StringBuilder();
        for (Messages.Message m : messages) {
            if ("system".equals(m.role) && m.content != null) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(m.content);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
