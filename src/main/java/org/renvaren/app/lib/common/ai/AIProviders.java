package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;

/**
 * The assistant's providers in configuration order.
 */
public class AIProviders extends ArrayList<AIProvider> {

    /** The first provider that is enabled, or null when none is. */
    public AIProvider getFirstEnabledProvider() {
        for (AIProvider provider : this) {
            if (provider.enabled) {
                return provider;
            }
        }
        return null;
    }
}
