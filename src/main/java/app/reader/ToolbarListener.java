package app.reader;

/**
 * The host activity of the downloads page (DownloadFragment checks it at attach time).
 */
public interface ToolbarListener {
}
