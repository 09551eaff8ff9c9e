package app.reader;

/**
 * The analytics settings (ReaderSettings.analytics): whether usage data is shared ("share-usage-data"),
 * the providers named by the configuration (handler, an AnnotationList) and their preference entries
 * (metadata, a list of PreferenceStore).
 */
public final class RecycleDispatcher {
    public boolean enabled;
    public Object handler;
    public Object metadata;
}
