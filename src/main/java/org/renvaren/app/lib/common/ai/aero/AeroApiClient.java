package org.renvaren.app.lib.common.ai.aero;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;

/** Builds the Aero service for a provider's base URL. */
public final class AeroApiClient {
    private AeroApiClient() {
    }

    public static AeroService getAeroService(AIProvider provider) {
        return AIManager.createRetrofit(provider.getBaseUrl()).create(AeroService.class);
    }
}
