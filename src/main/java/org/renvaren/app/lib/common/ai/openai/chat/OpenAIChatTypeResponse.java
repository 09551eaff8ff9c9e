package org.renvaren.app.lib.common.ai.openai.chat;

import json.JsonKey;

/**
 * Typed event record. The type field says which of the other fields apply, and delta and input
 * stay raw strings.
 */
public class OpenAIChatTypeResponse {
    @JsonKey("delta")
    private String mDelta;
    @JsonKey("id")
    private String mId;
    @JsonKey("input")
    private String mInput;
    @JsonKey("inputTextDelta")
    private String mInputTextDelta;
    @JsonKey("type")
    private String mType;

    public String getDelta() {
        return mDelta;
    }

    public String getId() {
        return mId;
    }

    public String getInput() {
        return mInput;
    }

    public String getInputTextDelta() {
        return mInputTextDelta;
    }

    public String getType() {
        return mType;
    }
}
