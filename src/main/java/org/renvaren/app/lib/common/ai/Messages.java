package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A conversation as a chat request sends it: a list of {role, content} messages (roles "system",
 * "user", "assistant").
 */
public class Messages extends ArrayList<Messages.Message> {

    public static class Message {
        @SerializedName("role")
        public final String role;
        @SerializedName("content")
        public final String content;

        public Message(String role, String content) {
            this.role = role;
            this.content = content;
        }
    }

    public Messages() {
    }

    public Messages(Messages other) {
        super(other);
    }

    public void add(String role, String content) {
        add(new Message(role, content));
    }
}
