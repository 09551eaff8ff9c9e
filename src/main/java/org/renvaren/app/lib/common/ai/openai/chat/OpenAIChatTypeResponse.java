/*
 * Gson holder for a typed chat event, read through plain getters. Every field is a string and
 * stays null when its key is missing from the JSON.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

public class OpenAIChatTypeResponse {
    @SerializedName("delta")
    private String mDelta;
    @SerializedName("id")
    private String mId;
    @SerializedName("input")
    private String mInput;
    /**
     * This key is camelCase while the others are lowercase, so the JSON must use exactly this
     * spelling.
     */
    @SerializedName("inputTextDelta")
    private String mInputTextDelta;
    @SerializedName("type")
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
