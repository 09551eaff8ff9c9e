/*
 * Holds one configured AI provider and turns its settings into what requests need. getBaseUrl
 * prefers a per-service system property over the configured URL and makes it end in "/", so the
 * managers and API clients can build Retrofit services on it. The key becomes a bearer header, and
 * the client id and secret become a Basic header for a token request. OpenAIManager.prepareRequest
 * may overwrite the key with a fetched token, so the key is mutable state shared with that
 * manager. AIProviders.getFirstEnabledProvider reads the public enabled flag.
 */
package org.renvaren.app.lib.common.ai;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import app.captions.SettingsList;
import app.util3.StringUtils;

/**
 * One AI provider from the app configuration's &lt;assistant&gt;&lt;provider&gt; block: its service, base
 * URL, model, key or client credentials, prompt and features. A system property
 * "app.server.&lt;service&gt;" (openai, anthropic, gloo, aero), when set, takes the place of the base URL.
 */
public class AIProvider {

    /**
     * Each constant's text is both the configuration name that fromString accepts and the suffix
     * of its "app.server." system property.
     */
    public enum ProviderService {
        OPENAI("openai"),
        ANTHROPIC("anthropic"),
        GLOO("gloo"),
        AERO("aero");

        private final String text;

        ProviderService(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** Unknown or blank names give null. */
        public static ProviderService fromString(String name) {
            for (ProviderService s : values()) {
                // The match is trimmed and ignores case, so " Anthropic " gives ANTHROPIC; a null
                // name compares as "", which matches no constant.
                if (s.text.equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return s;
                }
            }
            return null;
        }
    }

    public boolean enabled = true;
    private ProviderService mService;
    private String mBaseUrl;
    private String mModel;
    /**
     * This is not fixed after configuration: OpenAIManager.prepareRequest replaces it with each
     * access token it fetches.
     */
    private String mApiKey;
    private String mAssistantId;
    private String mClientId;
    private String mClientSecret;
    private String mUsername;
    private String mPassword;
    private String mPrompt;
    /**
     * Null means unset; AnthropicChatRequest then sends 1024, while OpenAIChatRequest passes the
     * null through.
     */
    private Integer mMaxTokens;
    private final SettingsList mFeatures = new SettingsList();

    public AIProvider(ProviderService service) {
        mService = service;
    }

    public ProviderService getProviderService() {
        return mService;
    }

    /** The configured base URL, always ending in "/", or the stand-in's when its property is set. */
    public String getBaseUrl() {
        // A blank property, or a null service, falls through to the configured URL.
        String url = mService != null ? System.getProperty("app.server." + mService.getText()) : null;
        if (StringUtils.isBlank(url)) {
            url = mBaseUrl;
        }
        if (StringUtils.isBlank(url)) {
            return "";
        }
        // Retrofit resolves relative paths such as "messages" against this URL; without the slash,
        // a base ending in "v1" would lose that segment, while "v1/" gives "v1/messages".
        return url.endsWith("/") ? url : url + "/";
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public boolean hasApiKey() {
        return StringUtils.isNotBlank(mApiKey);
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public boolean hasAssistantId() {
        return StringUtils.isNotBlank(mAssistantId);
    }

    public void setAssistantId(String assistantId) {
        mAssistantId = assistantId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public boolean hasClientCredentials() {
        return StringUtils.isNotBlank(mClientId) && StringUtils.isNotBlank(mClientSecret);
    }

    /** "Basic base64(id:secret)", as an OAuth client-credentials request sends it. */
    public String getClientCredentials() {
        // A missing id or secret becomes empty, giving for example "id:"; OpenAIManager checks
        // hasClientCredentials before calling this.
        String pair = (mClientId != null ? mClientId : "") + ":" + (mClientSecret != null ? mClientSecret : "");
        // NO_WRAP keeps the encoding on one line, since a header value can't hold line breaks.
        return "Basic " + Base64.encodeToString(pair.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPrompt() {
        return mPrompt;
    }

    public void setPrompt(String prompt) {
        mPrompt = prompt;
    }

    public Integer getMaxTokens() {
        return mMaxTokens;
    }

    public void setMaxTokens(Integer maxTokens) {
        mMaxTokens = maxTokens;
    }

    public SettingsList getFeatures() {
        return mFeatures;
    }

    /** The key as a bearer token; none when no key is held. */
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (hasApiKey()) {
            headers.put("Authorization", "Bearer " + mApiKey);
        }
        return headers;
    }

}
