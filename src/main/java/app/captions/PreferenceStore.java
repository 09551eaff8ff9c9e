package app.captions;

import java.util.HashMap;

public final class PreferenceStore
{
    public HashMap      defaults;
    public AnalyticsProvider analytics;

    /**
     * Adds a key-value pair to the default preferences storage
     * if it is not already there
     */
    public final void putDefault( String key, String value )
    {
        // An existing key keeps its first value; later calls with another value are ignored.
        if ( defaults != null && defaults.containsKey( key ))
            return;  //one already there

        if ( defaults == null )
            defaults = new HashMap();
        defaults.put( key, value );
    }
}
