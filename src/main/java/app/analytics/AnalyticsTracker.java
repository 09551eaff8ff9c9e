package app.analytics;

import java.util.HashMap;

/**
 * The analytics providers the app's events go to, by name. No analytics service is built here, so
 * none is registered and events are recorded nowhere outside the app.
 */
public final class AnalyticsTracker {
    public final HashMap providers = new HashMap();

    /** Events are sent only while some provider is registered. */
    public boolean isActive() {
        return !providers.isEmpty();
    }
}
