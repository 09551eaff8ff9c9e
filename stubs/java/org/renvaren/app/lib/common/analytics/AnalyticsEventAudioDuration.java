/*
 * Stand-in for the analytics library's "AudioDuration" event (see AnalyticsEventBase); it also
 * carries the played time as a metric.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEventBase {
    public AnalyticsEventAudioDuration() {
        super("AudioDuration");
    }

    /** Sets a metric, replacing an earlier value of the same name. */
    public AnalyticsEventAudioDuration withMetric(String key, int value) {
        metrics.put(key, value);
        return this;
    }
}
