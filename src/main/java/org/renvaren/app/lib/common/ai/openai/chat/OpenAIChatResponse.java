package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A chat completion, or one chunk of a streamed one (object "chat.completion.chunk"), whose
 * choices carry a delta instead of a message.
 */
public class OpenAIChatResponse {
    @SerializedName("choices")
    private List<Choice> mChoices;

    public static class Choice {
        @SerializedName("message")
        private ChatMessage mMessage;
        @SerializedName("delta")
        private ChatMessage mDelta;
    }

    public static class ChatMessage {
        @SerializedName("content")
        private String mContent;
    }

    /** The first choice's text: its delta's content in a chunk, else its message's; null if none. */
    public String getText() {
        if (mChoices == null || mChoices.isEmpty()) {
            return null;
        }
        Choice choice = mChoices.get(0);
        ChatMessage m = choice.mDelta != null ? choice.mDelta : choice.mMessage;
        return m != null ? m.mContent : null;
    }
}
