/*
 * Stand-in for the analytics library's event type (the app builds events of its subclasses in
 * ShareAppFragment, AddUserFragment, BaseReaderFragment, AudioPlayerFragment and PlaybackTracker).
 * No analytics service is reached from here: an event only holds its name and the attributes and
 * metrics the app puts on it.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEventBase {
    public final String name;
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final Map<String, Number> metrics = new LinkedHashMap<>();

    public AnalyticsEventBase(String name) {
        this.name = name;
    }

    /** Sets an attribute, replacing an earlier value of the same name. */
    public AnalyticsEventBase withAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
