/*
 * Stand-in for the analytics library's "ShareApp" event (see AnalyticsEventBase).
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareApp extends AnalyticsEventBase {
    public AnalyticsEventShareApp() {
        super("ShareApp");
    }
}
