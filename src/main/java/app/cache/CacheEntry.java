package app.cache;

import java.io.File;

import app.reader.MediaQuizManager;

/**
 * One key of a DiskCache: its clean files (key.0, key.1, ...), the dirty files an editor writes
 * (key.0.tmp, ...), their lengths, whether a complete value has been written (readable), and the
 * editor working on it, if any.
 */
public final class CacheEntry {
    public final String key;
    public final long[] lengths;
    public final File[] cleanFiles;
    public final File[] dirtyFiles;
    public boolean readable;
    public MediaQuizManager currentEditor;

    public CacheEntry(DiskCache cache, String key) {
        this.key = key;
        this.lengths = new long[cache.valueCount];
        this.cleanFiles = new File[cache.valueCount];
        this.dirtyFiles = new File[cache.valueCount];
        for (int i = 0; i < cache.valueCount; i++) {
            cleanFiles[i] = new File(cache.directory, key + "." + i);
            dirtyFiles[i] = new File(cache.directory, key + "." + i + ".tmp");
        }
    }
}
