/*
 * Stand-in for the analytics library's "AudioPlay" event (see AnalyticsEventBase).
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioPlay extends AnalyticsEventBase {
    public AnalyticsEventAudioPlay() {
        super("AudioPlay");
    }
}
