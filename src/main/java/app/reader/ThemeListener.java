package app.reader;

/**
 * The host activity of the song list (SongListFragment checks it at attach time).
 */
public interface ThemeListener {
}
