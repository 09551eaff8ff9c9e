/*
 * Stand-in for the native library "fntmangr" (its Java face, org.renvaren.app.lib.common.c.c_2),
 * which app/books/export/PlatformChapterCallback and app/ui4/FileManager call on each buffer of a
 * compressed chapter or asset. The library isn't here and its codec is not rebuilt: this stand-in
 * leaves the bytes as they are and decodes nothing, so the data shipped with the app is plain
 * (gzip-compressed only). The stand-in is Java, so it counts as loaded from the start and the
 * callers never reach System.loadLibrary.
 */
package org.renvaren.app.lib.common.c;

public final class c_2 {
    /** True: the stand-in needs no native library to be loaded. */
    public static boolean libraryLoaded = true;

    private c_2() {
    }

    /** Leaves the first len bytes of buf as they are. */
    public static void init(byte[] buf, int len) {
    }
}
