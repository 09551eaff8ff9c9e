/*
 * Schedules a pending continuation to resume, given a long time value.
 */
package app.coroutines2;

public interface Delay {
   public void scheduleResume(long time, PendingContinuation continuation);
}
