/*
 * Stand-in for the analytics library's "RegisterUser" event (see AnalyticsEventBase).
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEventBase {
    public AnalyticsEventRegisterUser() {
        super("RegisterUser");
    }
}
