/*
 * Accepts directory entries by kind: MODE_DIRECTORIES accepts only subdirectories, and every other
 * mode accepts only regular files.
 */
package app.util3;

import java.io.File;
import java.io.FilenameFilter;

public final class FileTypeFilter implements FilenameFilter {
    public static final int MODE_DIRECTORIES = 0;

    public final int mode;

    public FileTypeFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return switch (mode) {
            case MODE_DIRECTORIES -> new File(dir, name).isDirectory();
            // Entries that are neither kind, or no longer exist, are rejected.
            default -> new File(dir, name).isFile();
        };
    }
}
