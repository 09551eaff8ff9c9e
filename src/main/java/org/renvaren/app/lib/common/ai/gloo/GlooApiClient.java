package org.renvaren.app.lib.common.ai.gloo;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;

/** Builds the Gloo service for a provider's base URL. */
public final class GlooApiClient {
    private GlooApiClient() {
    }

    public static GlooService getGlooService(AIProvider provider) {
        return AIManager.createRetrofit(provider.getBaseUrl()).create(GlooService.class);
    }
}
