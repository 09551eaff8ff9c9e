/*
 * Gson holder for a single summary string, which is null when the JSON has no summary key.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

public class OpenAIChatTextDelta {
    @SerializedName("summary")
    private String mSummary;

    public String getSummary() {
        return mSummary;
    }
}
