/*
 * Gson maps the token reply. hasAccessToken treats a blank or missing access_token as absent, and
 * requestAccessToken then reports an error.
 */
package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.annotations.SerializedName;

import app.util3.StringUtils;

public class AeroTokenResponse {
    @SerializedName("access_token")
    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean hasAccessToken() {
        return StringUtils.isNotBlank(this.mAccessToken);
    }
}
