/*
 * Builds the Gloo chat completion body that Gson serializes under the SerializedName keys, filling
 * it from the provider's feature settings. The constructor first picks a routing mode, which
 * decides which of auto_routing, model_family and model carry values. It then picks a tradition
 * and copies the temperature and the provider's max token count. A setting that fromString maps to
 * null falls back to a default instead of failing.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import app.captions.SettingsList;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.AIProvider;

public class GlooChatRequest extends AIChatRequest {
    @SerializedName("auto_routing")
    private final boolean mAutoRouting;
    @SerializedName("model_family")
    private final String mModelFamily;
    @SerializedName("model")
    private final String mModel;
    @SerializedName("tradition")
    private final String mTradition;
    @SerializedName("temperature")
    private Float mTemperature;
    @SerializedName("max_tokens")
    private Integer mMaxTokens;
    @SerializedName("rag_publisher")
    private final String mRagPublisher;
    @SerializedName("sources_limit")
    private Integer mSourcesLimit;

    public GlooChatRequest(AIProvider provider, Messages messages, float temperature, boolean showSummary) {
        super(messages, showSummary);

        final SettingsList features = provider.getFeatures();

        // Determine and process routing mode
        final String routingMode = features.getString("gloo-routing-mode", "");
        final GlooRoutingMethod routingMethodEnum = GlooRoutingMethod.fromString(routingMode);
        // When fromString returns null, the request uses AUTO_ROUTING.
        final GlooRoutingMethod method = (routingMethodEnum != null) ? routingMethodEnum : GlooRoutingMethod.AUTO_ROUTING;

        // Each branch must assign all three final routing fields exactly once, which is why
        // default shares the AUTO_ROUTING branch. Only one of model or model_family is ever set,
        // and neither is set under auto routing.
        switch (method) {
            case MODEL_CHOICE:
                mAutoRouting = false;
                mModelFamily = null;
                mModel = provider.getModel();
                break;
            case MODEL_FAMILY:
                mAutoRouting = false;
                final String glooModelFamily = features.getString("gloo-model-family", "");
                GlooModelFamily modelFamily = GlooModelFamily.fromString(glooModelFamily);
                // A null family falls back to OPENAI, so MODEL_FAMILY mode always sends a family
                // name.
                if (modelFamily == null) {
                    modelFamily = GlooModelFamily.OPENAI;
                }
                mModelFamily = modelFamily.getText();
                mModel = null;
                break;
            case AUTO_ROUTING:
            default:
                mAutoRouting = true;
                mModelFamily = null;
                mModel = null;
                break;
        }

        // Determine and process selected tradition
        final String selectedTradition = features.getString("gloo-tradition", "");
        final GlooTradition tradition = GlooTradition.fromString(selectedTradition);
        // The same fallback applies here: a null tradition sends EVANGELICAL's text.
        mTradition = (tradition != null) ? tradition.getText() : GlooTradition.EVANGELICAL.getText();

        mTemperature = temperature;
        mMaxTokens = provider.getMaxTokens();

        // These stay null; under Gson's default settings null fields are left out of the JSON, so
        // these keys are not sent.
        mRagPublisher = null;
        mSourcesLimit = null;
    }
}
