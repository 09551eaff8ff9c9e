/*
 * Gson fills this from a token reply. OpenAIManager.prepareRequest uses hasAccessToken to reject a
 * missing or blank token and getExpiresIn to time its renewal.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

/** An OAuth client-credentials token. */
public class AuthTokenResponse {
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("expires_in")
    private long mExpiresIn;
    @SerializedName("token_type")
    private String mTokenType;
    @SerializedName("scope")
    private String mScope;

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean hasAccessToken() {
        // A token of only whitespace counts as absent.
        return mAccessToken != null && !mAccessToken.trim().isEmpty();
    }

    /** Seconds the token is valid for. */
    public long getExpiresIn() {
        return mExpiresIn;
    }
}
