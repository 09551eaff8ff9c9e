package app.fonts;

/**
 * A settings value that is one on/off flag.
 */
public final class FeatureFlags {
    public boolean enabled;
}
