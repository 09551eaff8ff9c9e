/*
 * Gson-serializable base for chat requests, written as a JSON object with a "messages" field and a
 * "stream" flag.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

public abstract class AIChatRequest {
    @SerializedName("messages")
    private final Messages mMessages;
    @SerializedName("stream")
    private final boolean mStream;

    public AIChatRequest(Messages messages, boolean stream) {
        mMessages = messages;
        mStream = stream;
    }
}
