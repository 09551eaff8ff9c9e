/*
 * Stand-in for the analytics library's "ShareContent" event (see AnalyticsEventBase).
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEventBase {
    public AnalyticsEventShareContent() {
        super("ShareContent");
    }
}
