package org.renvaren.app.lib.common.ai.openai.chat;

import json.JsonKey;

/**
 * Only the summary field of a text delta is mapped here.
 */
public class OpenAIChatTextDelta {
    @JsonKey("summary")
    private String mSummary;

    public String getSummary() {
        return mSummary;
    }
}
