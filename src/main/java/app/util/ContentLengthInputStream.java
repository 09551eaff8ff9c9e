/*
 * Wraps a stream whose expected length is known and counts the bytes read through it. Reaching end
 * of stream before that many bytes arrived raises an IOException.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContentLengthInputStream extends FilterInputStream {
  public final long contentLength;
  public int readSoFar;
  
  public ContentLengthInputStream(InputStream stream, long contentLength) {
    super(stream);
    this.contentLength = contentLength;
  }
  
  public final synchronized int available() throws IOException {
    // Reports the larger of the bytes still expected and what the wrapped stream has ready: with
    // contentLength 100, readSoFar 40 and 10 ready, it reports 60.
    return (int)Math.max(this.contentLength - (long)this.readSoFar, (long)this.in.available());
  }
  
  public final void onBytesRead(int read) throws IOException {
    if(read >= 0) {
      this.readSoFar += read;
    } else if(this.contentLength - (long)this.readSoFar > 0L) {
      throw new IOException("Failed to read all expected data, expected: " + this.contentLength + ", but read: " + this.readSoFar);
    }
  }
  
  public final synchronized int read() throws IOException {
    int result = super.read();
    // The single-byte result is turned into a count of 1, or -1 at end of stream, before it is
    // tallied.
    this.onBytesRead(result >= 0?1:-1);
    return result;
  }
  
  public final int read(byte[] buffer) throws IOException {
    return this.read(buffer, 0, buffer.length);
  }
  
  public final synchronized int read(byte[] buffer, int offset, int count) throws IOException {
    int read = super.read(buffer, offset, count);
    this.onBytesRead(read);
    return read;
  }
}
