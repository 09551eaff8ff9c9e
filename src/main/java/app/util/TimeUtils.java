/*
 * Converts a start stamp from SystemClock.elapsedRealtimeNanos into elapsed milliseconds, so
 * 2,500,000 ns gives 2.5.
 */
package app.util;

import android.os.SystemClock;

public abstract class TimeUtils {
  public static final int ZERO = 0;
  public static final double NANOS_TO_MILLIS = 1 / Math.pow(10, 6);

  public static double elapsedMillis(long startNanos) {
    return (double) (SystemClock.elapsedRealtimeNanos() - startNanos) * NANOS_TO_MILLIS;
  }
}
