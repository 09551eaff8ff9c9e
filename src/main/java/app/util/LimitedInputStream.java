package app.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * A {@link FilterInputStream} that, after a call to {@link #mark(int)}, limits reads and skips to the mark's read
 * limit until {@link #reset()} is called.
 *
 * @see #mark(int)
 * @see #reset()
 */
public final class LimitedInputStream extends FilterInputStream {
  /**
   * Integer.MIN_VALUE means no mark is active and reads are unlimited.
   */
  public int limit = Integer.MIN_VALUE;

  /**
   * Constructs a new stream wrapping the given stream.
   * <p>Note: No buffering is provided.
   */
  public LimitedInputStream(ExceptionCatchingInputStream in) {
    super(in);
  }

  @Override
  public final int available() throws IOException {
    return limit == Integer.MIN_VALUE ? super.available() : Math.min(limit, super.available());
  }

  /**
   * Returns -1 once the limit reaches 0. Otherwise the request is capped to the limit, so a limit
   * of 5 with a request of 8 gives 5.
   */
  public final long clampToLimit(long byteCount) {
    if (limit == 0) {
      return -1;
    }
    if (limit != Integer.MIN_VALUE && byteCount > limit) {
      return limit;
    } else {
      return byteCount;
    }
  }

  @Override
  public final synchronized void mark(int readlimit) {
    super.mark(readlimit);
    // The limit applies from the mark until reset() clears it.
    limit = readlimit;
  }

  @Override
  public final int read() throws IOException {
    if (clampToLimit(1) == -1) {
      return -1;
    } else {
      int returned = super.read();
      updateLimit(1);
      return returned;
    }
  }

  @Override
  public final synchronized void reset() throws IOException {
    super.reset();
    limit = Integer.MIN_VALUE;
  }

  @Override
  public final long skip(long byteCount) throws IOException {
    long clampedCount = clampToLimit(byteCount);
    if (clampedCount == -1) {
      // skip reports 0, not -1, when the limit is used up.
      return 0;
    }

    long skipped = super.skip(clampedCount);
    updateLimit(skipped);
    return skipped;
  }

  public final void updateLimit(long amount) {
    // -1 is end of stream and uses up none of the limit.
    if (limit == Integer.MIN_VALUE || amount == -1) {
      return;
    } else {
      limit -= amount;
    }
  }

  @Override
  public final int read(byte[] buffer, int offset, int byteCount) throws IOException {
    int clampedCount = (int) clampToLimit(byteCount);
    if (clampedCount == -1) {
      return -1;
    } else {
      int read = super.read(buffer, offset, clampedCount);
      updateLimit(read);
      return read;
    }
  }
}
