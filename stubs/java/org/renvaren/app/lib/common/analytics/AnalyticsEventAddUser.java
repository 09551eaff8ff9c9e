/*
 * Stand-in for the analytics library's "AddUser" event (see AnalyticsEventBase).
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAddUser extends AnalyticsEventBase {
    public AnalyticsEventAddUser() {
        super("AddUser");
    }
}
