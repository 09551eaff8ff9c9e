package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.InputStream;

/**
 * Lets image data be read more than once: a stream is buffered and marked so it can be reset to
 * its start, and a file descriptor is seeked back to offset 0 each time it is taken.
 */
public final class ImageDataRewinder {
    /** Bytes a buffered stream can be read ahead and still be reset. */
    public static final int MARK_READ_LIMIT = 5 * 1024 * 1024;

    /** The marked buffered stream, or the file descriptor. */
    public final Object c;

    public ImageDataRewinder(InputStream is, ArrayPool byteArrayPool) {
        RecyclableBufferedInputStream bufferedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        bufferedStream.mark(MARK_READ_LIMIT);
        this.c = bufferedStream;
    }

    public ImageDataRewinder(ParcelFileDescriptor parcelFileDescriptor) {
        this.c = parcelFileDescriptor;
    }

    /** The file descriptor, seeked back to its start. */
    public ParcelFileDescriptor e() {
        ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) c;
        try {
            Os.lseek(parcelFileDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
        return parcelFileDescriptor;
    }
}
