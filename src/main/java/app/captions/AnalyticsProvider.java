/*
 * Lists the analytics backends, each with a long name and a short alias. The static block
 * registers every constant under both strings in the one BY_NAME map, so "fb" and
 * "firebase-analytics" both resolve to FIREBASE. Lookups are case-sensitive and return null for
 * unknown strings.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum AnalyticsProvider
{
    S3_DIGEST("s3-digest-analytics",           "s3"),

    FCBH_DIGEST("faith-comes-by-hearing",       "fcbh"),

    FIREBASE("firebase-analytics",       "fb"),   // Firebase analytics

    AMPLITUDE("amplitude-analytics",      "amp"),  // Amplitude analytics

    MATOMO("matomo-analytics",         "matomo"), // Matomo analytics

    FACEBOOK("facebook-analytics", "face");      // Facebook analytics

    private AnalyticsProvider( String name, String alias )
    {
        this.name  = name;
        this.alias = alias;
    }

    public static final HashMap<String,AnalyticsProvider> BY_NAME = new HashMap<String,AnalyticsProvider>();
    public final String name;
    public final String alias;

    static {
        for ( AnalyticsProvider s : EnumSet.allOf( AnalyticsProvider.class ))
        {
            BY_NAME.put( s.name,  s );
            BY_NAME.put( s.alias, s );
        }
    }
}
