/*
 * Wraps a Glide RecyclableBufferedInputStream and records the IOException from any failed read or
 * skip in the exception field before rethrowing it. The owner can then check afterwards whether
 * reading stopped on an I/O error. Instances are recycled: release clears both fields and returns
 * the object to the shared POOL, after which it needs a new bufferedStream before further use.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ExceptionCatchingInputStream extends InputStream {
  public static final ArrayDeque POOL;

  public IOException exception;
  public RecyclableBufferedInputStream bufferedStream;

  public final int available() throws IOException {
    return bufferedStream.available();
  }

  public final void release() {
    exception = null;
    bufferedStream = null;
    ArrayDeque pool = POOL;
    // POOL is a plain ArrayDeque shared by all instances, so offers are synchronized on it.
    synchronized (pool) {
      pool.offer(this);
    }
  }

  public final void close() throws IOException {
    bufferedStream.close();
  }

  public final boolean markSupported() {
    // Dereferences bufferedStream so an unset stream fails here; marking is always reported as
    // supported.
    bufferedStream.getClass();
    return true;
  }

  public final int read(byte[] buffer) throws IOException {
    try {
      return this.bufferedStream.read(buffer);
    } catch (IOException e) {
      this.exception = e;
      throw e;
    }
  }

  public final int read(byte[] buffer, int offset, int count) throws IOException {
    try {
      return this.bufferedStream.read(buffer, offset, count);
    } catch (IOException e) {
      this.exception = e;
      throw e;
    }
  }

  public final int read() throws IOException {
    try {
      int value = this.bufferedStream.read();
      return value;
    } catch (IOException e) {
      this.exception = e;
      throw e;
    }
  }

  public final synchronized void reset() throws IOException {
    // mark, reset, available and close pass straight through and do not record exceptions.
    bufferedStream.reset();
  }

  public final void mark(int i) {
    bufferedStream.mark(i);
  }

  public final long skip(long byteCount) throws IOException {
    try {
      return this.bufferedStream.skip(byteCount);
    } catch (IOException e) {
      this.exception = e;
      throw e;
    }
  }

  static {
    POOL = new ArrayDeque<>(0);
  }
}
