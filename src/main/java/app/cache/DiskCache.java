package app.cache;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import app.reader.MediaQuizManager;

/**
 * A cache of files in one directory: each key has valueCount files, written through an editor
 * (a MediaQuizManager in its editor role) into dirty files and moved to the clean names when the
 * edit completes successfully.
 */
public final class DiskCache {
    public final File directory;
    public final int valueCount;
    public final LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<>(0, 0.75f, true);
    public long size;

    public DiskCache(File directory, int valueCount) {
        this.directory = directory;
        this.valueCount = valueCount;
    }

    /**
     * Ends the editor's edit of its entry. On success every dirty file becomes the entry's clean
     * file and the entry is readable; otherwise the dirty files are deleted, and an entry that was
     * never readable is dropped.
     */
    public static void completeEdit(DiskCache cache, MediaQuizManager editor, boolean success) throws IOException {
        synchronized (cache) {
            CacheEntry entry = (CacheEntry) editor.host;
            if (entry.currentEditor != editor) {
                throw new IllegalStateException();
            }
            boolean[] written = (boolean[]) editor.context;
            if (success && !entry.readable) {
                for (int i = 0; i < cache.valueCount; i++) {
                    if (written == null || !written[i]) {
                        completeEdit(cache, editor, false);
                        throw new IllegalStateException("Newly created entry didn't create value for index " + i);
                    }
                    if (!entry.dirtyFiles[i].exists()) {
                        completeEdit(cache, editor, false);
                        return;
                    }
                }
            }
            for (int i = 0; i < cache.valueCount; i++) {
                File dirty = entry.dirtyFiles[i];
                if (success) {
                    if (dirty.exists()) {
                        File clean = entry.cleanFiles[i];
                        if (clean.exists() && !clean.delete()) {
                            throw new IOException("Could not delete " + clean);
                        }
                        if (!dirty.renameTo(clean)) {
                            throw new IOException("Could not rename " + dirty + " to " + clean);
                        }
                        long oldLength = entry.lengths[i];
                        long newLength = clean.length();
                        entry.lengths[i] = newLength;
                        cache.size = cache.size - oldLength + newLength;
                    }
                } else if (dirty.exists() && !dirty.delete()) {
                    throw new IOException("Could not delete " + dirty);
                }
            }
            entry.currentEditor = null;
            if (entry.readable || success) {
                entry.readable = true;
            } else {
                cache.entries.remove(entry.key);
            }
        }
    }
}
